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

    /** Compares ignoring whitespace changes or not: the view mode with whitespace ignored, else the default one. */
    default void setIgnoreWhitespace(boolean ignore) {
        setViewMode(ignore ? new CompareOptions(WhitespaceIgnoreMode.all, false, false, false, WordDiffMode.SYNTAX, new DiffOptions2(true))
                           : CompareOptions.DEFAULT_OPTIONS);
    }

    /** Binds the view to its owner again and shows its state anew. */
    void reset();

    /** Compares the shown sides again after an option changed: the view's state is shown anew. */
    default void recompare() {
        reset();
    }

    /** true: the focused pane can undo; false: it can redo. */
    boolean canMove(boolean left);

    /** Goes to the next (true) or previous change. */
    void navigate(boolean forward);

    @NotNull
    Language getState();

    void setState(@NotNull Language language);

    boolean isDisposed();
}
