/*
 * Gets and sets nullable notes per commit; create() returns an EmptyNoteStore, which keeps
 * nothing.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NoteStore {
  @Nullable
  NoteEntry getNote(@NotNull ObjectReader commit);

  void setNote(@NotNull ObjectReader commit, @Nullable NoteEntry note);

  static NoteStore create() {
    return new EmptyNoteStore();
  }
}
