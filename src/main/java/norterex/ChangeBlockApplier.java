/*
 * Copies the lines of one change block from a source document over the matching block of the other
 * document in a two-sided diff, and moves the focus or current block as a subclass decides.
 * applyChange and applyChangeAt pick the source and target from the takeLeft flag and return early
 * when the target cannot take the edit. Otherwise they hand the blocks to applyBlock in
 * source-then-target order. applyBlock first applies the focus action from resolveAction, then
 * looks up line ranges in both LineMappings, resizes the target block in its mapping and replaces
 * the target lines through LineBlockEditor with the given undo context.
 */
package norterex;

import norterex.merge.ChangeBlock;
import norterex.merge.FocusTracker;
import norterex.merge.HighlightMode;
import norterex.merge.LineMapping;
import org.jetbrains.annotations.NotNull;

public abstract class ChangeBlockApplier {
    private final DiffDocument left;
    private final DiffDocument right;
    private final FocusTracker focusSource;
    private final boolean autoMerge;

    /**
     * Chooses the focus behaviour for an applied block; it is called with the target-side block,
     * before any line is replaced.
     */
    protected abstract FocusAction resolveAction(ChangeBlock node);

    protected ChangeBlockApplier(@NotNull DiffDocument diffDocument, @NotNull DiffDocument diffDocument2, @NotNull FocusTracker changeParticipant, boolean autoMerge) {
        this.left = diffDocument;
        this.right = diffDocument2;
        this.focusSource = changeParticipant;
        this.autoMerge = autoMerge;
    }

    public final void applyChange(@NotNull ChangeBlock change, @NotNull ChangeBlock masterBlock, boolean takeLeft, @NotNull UndoContext undoContext) {
        // Uses an offset of zero, the only offset for which the end-of-document extension in
        // applyBlock can apply.
        this.applyChangeAt(change, masterBlock, takeLeft, 0, undoContext);
    }

    public final void applyChangeAt(@NotNull ChangeBlock change, @NotNull ChangeBlock masterBlock, boolean takeLeft, int charOffset, @NotNull UndoContext undoContext) {
        DiffDocument sourceView = takeLeft ? this.left : this.right;
        DiffDocument targetView = takeLeft ? this.right : this.left;
        if (!targetView.isEditable()) {
            return;
        }
        if (targetView.getOptions().getHighlightMode() == HighlightMode.NONE) {
            return;
        }
        if (!targetView.isEnabled()) return;
        LineMapping sourceMap = sourceView.getMapping();
        LineMapping targetMap = targetView.getMapping();
        if (sourceMap.isEmpty()) {
            return;
        }
        // Swaps the two blocks when taking from the right, so applyBlock gets the source-side
        // block first and the target-side block second in both cases.
        this.applyBlock(charOffset, sourceView, targetView, sourceMap, targetMap, takeLeft ? change : masterBlock, takeLeft ? masterBlock : change, undoContext);
    }

    private void applyBlock(int charOffset, DiffDocument sourceView, DiffDocument targetView, LineMapping sourceMap, LineMapping targetMap, ChangeBlock change, ChangeBlock masterBlock, UndoContext undoContext) {
        FocusAction focusAction = this.resolveAction(masterBlock);
        if (focusAction == FocusAction.FOCUS_NEXT_CHANGE) {
            DiffDocument focusedView = this.focusSource.getFocused();
            // A focused view outside this pair falls back to the source, so the next change is
            // then searched from the source block.
            if (focusedView != sourceView && focusedView != targetView) {
                focusedView = sourceView;
            }
            if (focusedView == sourceView) {
                ChangeBlock next = focusedView.getNextChange(change);
                if (next != null) {
                    focusedView.setCurrentBlock(next);
                }
            } else {
                ChangeBlock next2 = focusedView.getNextChange(masterBlock);
                if (next2 != null) {
                    focusedView.setCurrentBlock(next2);
                }
            }
        } else if (focusAction == FocusAction.FOCUS_CHANGED_EDITOR && this.focusSource.getFocused() != targetView) {
            targetView.setCurrentBlock(masterBlock);
            targetView.requestFocus();
        }
        Integer sourceStartLine = sourceMap.getStart(change);
        Integer sourceEndLine = sourceMap.getEnd(change);
        Integer targetStartLine = targetMap.getStart(masterBlock);
        // A block missing from either mapping stops the copy here, after any focus change above
        // has already taken effect.
        if (sourceStartLine == null || sourceEndLine == null || targetStartLine == null) {
            return;
        }
        int sourceStart = sourceStartLine;
        int sourceEnd = sourceEndLine;
        int targetStart = targetStartLine;
        int targetEnd = targetMap.getEnd(masterBlock);
        int count = sourceEnd - sourceStart;
        String[] strings = sourceView.getLines(sourceStart, sourceEnd);
        targetMap.resize(masterBlock, count);
        // When the source block reaches the document end, the empty last line of the target is replaced as well.
        if (this.autoMerge && charOffset == 0 && sourceEnd == sourceView.getLineCount() && targetEnd == targetView.getLineCount() - 1 && targetView.getLine(-1 + targetView.getLineCount()).isEmpty()) {
            ++targetEnd;
        }
        // The offset is added to both target bounds, so the replaced range moves with it.
        LineBlockEditor.replaceLines(targetStart + charOffset, targetEnd + charOffset, strings, targetView, undoContext);
    }
}
