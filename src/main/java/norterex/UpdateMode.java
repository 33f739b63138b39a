/*
 * Describes update modes with two flags: reset and intermediate updates. DEFAULT keeps
 * intermediate updates without a reset, RESET adds a reset, and NO_INTERMEDIATE_UPDATES turns both
 * off.
 */
package norterex;

public enum UpdateMode {
  DEFAULT (false, true),
  RESET   (true,  true),
  NO_INTERMEDIATE_UPDATES(false, false);

  private final boolean reset;
  private final boolean intermediateUpdates;

  UpdateMode(final boolean reset, final boolean intermediateUpdates) {
    this.reset = reset;
    this.intermediateUpdates = intermediateUpdates;
  }

  public boolean isReset() {
    return reset;
  }

  public boolean isIntermediateUpdates() {
    return intermediateUpdates;
  }
}
