package norterex;

import org.jetbrains.annotations.NotNull;

class RefEntry {
  public final @NotNull RefValue ref;
  public final @NotNull RefState state;

  public RefEntry(final @NotNull RefValue ref, final @NotNull RefState state) {
    this.ref = ref;
    this.state = state;
  }
}
