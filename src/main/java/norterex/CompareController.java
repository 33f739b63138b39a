package norterex;

import org.jetbrains.annotations.NotNull;

/** What the compare window's actions and settings drive on a compare view (here: the three-way merge panel). */
public interface CompareController {
    void addGroupListener(@NotNull GroupListener listener);

    void setBusy(boolean busy);

    @NotNull
    PaneContent getContent();

    void setLineSpacing(int spacing);

    void setScrollPosition(int position);

    void setWordWrap(boolean enabled);

    void setViewMode(@NotNull CompareOptions mode);

    /** Binds the view to its owner again and shows its state anew. */
    void reset();

    /** true: the focused pane can undo; false: it can redo. */
    boolean canMove(boolean left);

    /** Goes to the next (true) or previous change. */
    void navigate(boolean forward);

    @NotNull
    Language getState();

    void setState(@NotNull Language language);

    boolean isDisposed();
}
