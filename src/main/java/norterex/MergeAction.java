package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.merge.ChangePair;

/** The compare window's merge actions on its current conflict. */
final class MergeAction extends Action2 {
    @NotNull
    private final Runnable job;

    private MergeAction(@NotNull String text, @NotNull Runnable job) {
        super(text);
        this.job = job;
    }

    /** Next Conflict: selects the first conflict not solved yet; with none left, beeps. The listener hears of it. */
    @NotNull
    static MergeAction create(@NotNull MergeSource source, @NotNull MergeListener listener, @NotNull ErrorReporter errorReporter) {
        return new MergeAction("Next Conflict", () -> {
            if (!source.window.selectNextUnresolved()) {
                Cleanup.beep();
            }
            listener.merged();
        });
    }

    /** Take Both Sides: the current conflict of the merge pane gets the left side's lines, then the right side's. */
    @NotNull
    static MergeAction createFor(@NotNull CompareProvider provider) {
        return new MergeAction("Take Both Sides", () -> {
            final MergeListener listener = ((ViewSession) provider.get()).getMergeListener();
            if (listener != null && takeBoth(listener.window, true)) {
                listener.merged();
            }
        });
    }

    @Override
    protected void execute() {
        job.run();
    }

    // the merge panel takes both sides of the selected lines of its merge pane (the left side's first or the right side's): the
    // current conflict's lines are selected first, the caret left in it; the conflict then counts as solved
    static boolean takeBoth(@NotNull AbstractMergePanel window, boolean leftFirst) {
        if (!window.canApplyMerge()) {
            return false;
        }
        final TextPane merge = window.getMergePane();
        final var block = merge.getCurrentBlock();
        final int[] range = block == null ? null : merge.rangeOf(block);
        if (range == null) {
            return false;
        }
        final org.eclipse.swt.custom.StyledText text = merge.getTextWidget();
        final int start = text.getOffsetAtLine(Math.min(range[0], text.getLineCount() - 1));
        final int end = range[1] < text.getLineCount() ? text.getOffsetAtLine(range[1]) : text.getCharCount();
        text.setSelection(Math.max(start + 1, end), start);
        final String before = text.getText();
        window.mergeActions.asOne(() -> window.moveChange(leftFirst));
        if (text.getText().equals(before)) {
            return false;
        }
        final ChangePair pair = (ChangePair) block;
        window.mergeActions.setStatus(BlockStatus.TAKEN, pair, pair.getLeftSide(), pair.getRightSide());
        return true;
    }
}
