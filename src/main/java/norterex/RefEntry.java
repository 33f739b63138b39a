/*
 * Pairs a layout with a ref state; RefSources holds three such entries.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class RefEntry {
  public final @NotNull GraphLayout2 ref;
  public final @NotNull RefState state;

  public RefEntry(final @NotNull GraphLayout2 ref, final @NotNull RefState state) {
    this.ref = ref;
    this.state = state;
  }
}
