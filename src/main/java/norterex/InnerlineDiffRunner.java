/*
 * Turns a list of change ranges into paired link nodes attached to every document line on both
 * sides, and schedules the background comparison that produces those ranges. start either applies
 * an empty change list at once when a side lacks blocks, or submits a CompareBlockBuilder. That
 * builder's result reaches RunnerResultListener and returns to computeDiff through
 * Cleanup.asyncExec. computeDiff walks the ranges in order, linking each gap as equal, each range
 * as added, removed or changed, and any tail as equal. It then stores the changes and reports the
 * counts. currentTask is what the listener compares against to ignore superseded results.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InnerlineDiffRunner {
    /**
     * Read by RunnerResultListener when it forwards a result to computeDiff.
     */
    final TwoSidedDiffInput input;
    private final TaskQueue executorQueue;
    private final boolean useMovedBlocks;
    /**
     * Latest builder created by start; the listener ignores results from any builder other than
     * this one.
     */
    CompareBlockBuilder currentTask;

    /**
     * Ranges use inclusive ends, so a side with no lines has end = start - 1; for example,
     * leftStart 5 and leftEnd 4 give a left span of 0 and count as added.
     */
    public static void computeDiff(TwoSidedDiffInput input, List changes, @Nullable ChangeList2 list) {
        int added = 0;
        int removed = 0;
        int modified = 0;
        // Both callers reach here either from start, which makes the same Cleanup.assertEdt check,
        // or through Cleanup.asyncExec.
        Cleanup.assertEdt();
        SideBuffer leftSide = input.getLeftSide();
        SideBuffer rightSide = input.getRightSide();
        // Link nodes from the previous result are cleared from both buffers before new ones are
        // attached to every line.
        leftSide.clear();
        rightSide.clear();
        DocumentLines leftLines = input.getLeftLines();
        DocumentLines rightLines = input.getRightLines();
        int prevLeft = -1;
        int prevRight = -1;
        for (ChangeRange range : (List<ChangeRange>) changes) {
            int leftStart = range.leftStart();
            int leftSpan = range.leftEnd() - range.leftStart() + 1;
            int rightStart = range.rightStart();
            int rightSpan = range.rightEnd() - range.rightStart() + 1;
            if (leftSpan == 0) {
                ++added;
            } else if (rightSpan == 0) {
                ++removed;
            } else {
                ++modified;
            }
            // Ranges must arrive in ascending order on both sides.
            Check.isTrue(leftStart >= prevLeft);
            Check.isTrue(rightStart >= prevRight);
            // lines between two changes are linked as unchanged
            if (prevLeft + 1 < leftStart) {
                Check.isTrue(prevRight + 1 < rightStart);
                InnerlineDiffRunner.recomputeRange(input, prevLeft + 1, prevRight + 1, leftStart - (prevLeft + 1), rightStart - (prevRight + 1), leftLines, rightLines);
            }
            // The two nodes get their kinds from the spans with the arguments swapped, so for a
            // pure insertion the empty left side gets REMOVED and the right side ADDED.
            LinkedSide leftNode = InnerlineDiffRunner.createLink(leftSide, leftSpan, rightSpan);
            LinkedSide rightNode = InnerlineDiffRunner.createLink(rightSide, rightSpan, leftSpan);
            leftNode.pairWith(rightNode);
            InnerlineDiffRunner.linkRange(leftNode, leftStart, leftSpan, leftLines);
            InnerlineDiffRunner.linkRange(rightNode, rightStart, rightSpan, rightLines);
            // The next gap starts one past these inclusive ends.
            prevLeft = range.leftEnd();
            prevRight = range.rightEnd();
        }
        if (prevLeft < leftLines.getLineCount() - 1 || prevRight < rightLines.getLineCount() - 1) {
            InnerlineDiffRunner.recomputeRange(input, prevLeft + 1, prevRight + 1, leftLines.getLineCount() - (prevLeft + 1), rightLines.getLineCount() - (prevRight + 1), leftLines, rightLines);
        }
        if (list != null) {
            // Inner-line markers from the block list are applied per line through setBlockResult,
            // after recomputeRange has already cleared them on the equal lines.
            list.distribute((index, markers) -> InnerlineDiffRunner.setBlockResult(index, markers, leftLines), (index, markers) -> InnerlineDiffRunner.setBlockResult(index, markers, rightLines), leftLines.getLineCount(), rightLines.getLineCount());
        }
        // The flag is true exactly when a block list was given, and it is stored as the moves flag
        // on both line sets and on the input.
        boolean discard = list != null;
        leftLines.setHasMoves(discard);
        rightLines.setHasMoves(discard);
        input.setChanges(changes, discard);
        input.notifyCounts(added, removed, modified);
    }

    public InnerlineDiffRunner(@NotNull TwoSidedDiffInput input, boolean useMovedBlocks, @NotNull Executor executor) {
        this.input = input;
        this.useMovedBlocks = useMovedBlocks;
        // RefreshQueue wraps the executor, and cancel delegates to it.
        this.executorQueue = new RefreshQueue(executor);
    }

    public void start(CompareOptions options) {
        Cleanup.assertEdt();
        synchronized (this) {
            // If either side has no blocks, no background work is done: an empty change list is
            // applied at once, which links all lines of both sides as one equal tail, and
            // currentTask stays as it was.
            if (!this.input.isLeftHasBlocks() || !this.input.isRightHasBlocks()) {
                InnerlineDiffRunner.computeDiff(this.input, new ArrayList(), null);
                return;
            } else {
                this.currentTask = new CompareBlockBuilder(new RunnerResultListener(this), this.input, this.useMovedBlocks, options);
            }
        }
        // The builder runs on the executor queue and reports back through the RunnerResultListener
        // created above.
        this.executorQueue.submit(this.currentTask);
    }

    public synchronized void cancel() {
        this.executorQueue.cancel();
    }

    /**
     * The line is cast to DiffDocumentAdapter, and a null line at that index is skipped.
     */
    private static void setBlockResult(int index, @Nullable List markers, DocumentLines lines) {
        DiffDocumentAdapter line = (DiffDocumentAdapter)lines.getLine(index);
        if (line == null) {
            return;
        }
        line.setInnerLineChanges(markers);
    }

    /**
     * Links an unchanged stretch with one EQUAL node per side, paired and attached to every line
     * in the stretch, and clears any inner-line markers on those lines.
     */
    private static void recomputeRange(TwoSidedDiffInput input, int leftOffset, int rightOffset, int leftSpan, int rightSpan, DocumentLines leftLines, DocumentLines rightLines) {
        LinkedSide leftNode = new LinkedSide(input.getLeftSide(), LinkKind.EQUAL);
        LinkedSide rightNode = new LinkedSide(input.getRightSide(), LinkKind.EQUAL);
        leftNode.pairWith(rightNode);
        InnerlineDiffRunner.linkRange(leftNode, leftOffset, leftSpan, input.getLeftLines());
        InnerlineDiffRunner.linkRange(rightNode, rightOffset, rightSpan, input.getRightLines());
        for (int i = 0; i < leftSpan; ++i) {
            DocumentMarker left = leftLines.getLine(leftOffset + i);
            if (left == null) continue;
            left.setInnerLineChanges(null);
        }
        for (int i = 0; i < rightSpan; ++i) {
            DocumentMarker right = rightLines.getLine(rightOffset + i);
            if (right == null) continue;
            right.setInnerLineChanges(null);
        }
    }

    private static void linkRange(LinkedSide side, int offset, int length, DocumentLines lines) {
        // Stops at the document's line count, so a range running past the end links only the lines
        // that exist.
        for (int i = offset; i < offset + length && i < lines.getLineCount(); ++i) {
            DiffDocumentAdapter line = (DiffDocumentAdapter)lines.getLine(i);
            if (line == null) continue;
            line.setLink(side);
        }
    }

    /**
     * Spans are relative to the buffer passed: a zero own span gives REMOVED and requires the
     * other span to be positive, a zero other span gives ADDED, and otherwise the kind is CHANGED.
     */
    private static LinkedSide createLink(SideBuffer buffer, int leftSpan, int rightSpan) {
        if (leftSpan == 0) {
            Check.isTrue(rightSpan > 0);
            return new LinkedSide(buffer, LinkKind.REMOVED);
        }
        if (rightSpan == 0) {
            return new LinkedSide(buffer, LinkKind.ADDED);
        }
        return new LinkedSide(buffer, LinkKind.CHANGED);
    }
}
