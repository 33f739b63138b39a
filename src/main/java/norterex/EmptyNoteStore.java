/*
 * A NoteStore that keeps nothing: getNote always returns null and setNote discards its argument.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class EmptyNoteStore implements NoteStore {
  @Override
  @Nullable
  public NoteEntry getNote(@NotNull ObjectReader commit) {
    return null;
  }

  @Override
  public void setNote(@NotNull ObjectReader commit, @Nullable NoteEntry note) {
  }
}
