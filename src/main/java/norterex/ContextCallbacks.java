/*
 * Each copy action looks up the current change model when it runs, gathers the wanted text lines
 * into one string and returns a runnable that puts them on the clipboard. It returns null when
 * there is no model or no text. In the unified view a segment's left lines run from its start line
 * to its end line, and its right lines from the end line to its pair index. The side views find
 * changes through their ranges. register wraps such a supplier into an action that beeps on null.
 */
package norterex;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.Nullable;

/**
 * The changes view's copy commands: a side's version of a selection, a line, a change or a block goes to the
 * clipboard. Each menu item gets its work here (null: nothing to copy there); init makes the commands that act at
 * the caret, under the ids the menus take their shortcuts from.
 */
final class ContextCallbacks {
    private final UnifiedChangesView unified;
    private final DiffTextView left;
    private final DiffTextView right;
    private final ChangesViewBase view;

    ContextCallbacks(UnifiedChangesView unified, DiffTextView left, DiffTextView right, ChangesViewBase view) {
        this.unified = unified;
        this.left = left;
        this.right = right;
        this.view = view;
    }

    /** The commands at the caret; the left side's go through the deferred runner. */
    void init(Consumer<Action2> register, Consumer<Runnable> deferred) {
        // The suppliers run when the command fires, so the caret and selection are read at that
        // moment, not at registration.
        register(register, CopyKind.LEFT_SELECTION, "Copy Left Selection", deferred, () -> selectionAtCaret(true));
        register(register, CopyKind.RIGHT_SELECTION, "Copy Right Selection", Runnable::run, () -> selectionAtCaret(false));
        register(register, CopyKind.LEFT_TEXT, "Copy Left Text", deferred, () -> atCaret(true, 0));
        register(register, CopyKind.LEFT_CHANGE, "Copy Right Text", Runnable::run, () -> atCaret(false, 0));
        register(register, CopyKind.RIGHT_TEXT, "Copy Left Change", deferred, () -> atCaret(true, 1));
        register(register, CopyKind.RIGHT_CHANGE, "Copy Right Change", Runnable::run, () -> atCaret(false, 1));
        register(register, DiffCommands.LEFT_BLOCK, "Copy Left Block", deferred, () -> atCaret(true, 2));
        register(register, DiffCommands.RIGHT_BLOCK, "Copy Right Block", Runnable::run, () -> atCaret(false, 2));
    }

    /** A click on a change's gutter arrow in the unified view: its lines of that side. */
    @Nullable
    Runnable segmentAction(DiffSegment segment, boolean fromLeft) {
        final ChangeRef change = view.getDiffModel();
        if (change == null) {
            return null;
        }
        return copy(unifiedLines(change.getUnified(), fromLeft ? segment.getStartLine() : segment.getEndLine(), fromLeft ? segment.getEndLine() : segment.getPairIndex()));
    }

    /** A click on a change's band between the side panes: its left lines (reset: its right ones). */
    @Nullable
    Runnable rangeAction(ChangeHighlight range, boolean reset) {
        final ChangeRef change = view.getDiffModel();
        if (change == null) {
            return null;
        }
        final HighlightRange lines = reset ? range.right() : range.left();
        // The range's start and end are taken on the same side as the copied model, so the line
        // numbers stay in that side's numbering.
        return copy(sideLines(change, reset ? Side2.RIGHT : Side2.LEFT, lines.start(), lines.end()));
    }

    @Nullable
    Runnable unifiedSelectionAction(boolean rightSide) {
        final ChangeRef change = view.getDiffModel();
        final StyledText text = unified.getText();
        final Point selection = text.getSelection();
        // No model or an empty selection gives null, and so a beep from a command.
        if (change == null || selection.x == selection.y) {
            return null;
        }
        final int first = text.getLineAtOffset(selection.x);
        final int last = text.getLineAtOffset(Math.max(selection.x, selection.y - 1));
        final TextModel lines = change.getUnified();
        final StringBuilder result = new StringBuilder();
        for (int line = first; line <= last; line++) {
            final LineSide side = lines.getSegment(line);
            // Only text lines are copied: those shared by both sides or on the requested side.
            if (lines.getLine(line) == DiffLine.text && (side == LineSide.both || side == (rightSide ? LineSide.right : LineSide.left))) {
                appendLine(result, lines.getLineText(line));
            }
        }
        return copy(result.toString());
    }

    @Nullable
    Runnable unifiedTextAction(int line, boolean leftSide, boolean rightSide) {
        final ChangeRef change = view.getDiffModel();
        return change == null ? null : copy(unifiedLines(change.getUnified(), line, line + 1));
    }

    /** The unified change at the line: the lines of its side. */
    @Nullable
    Runnable unifiedChangeAction(int line, boolean leftSide, boolean rightSide) {
        final ChangeRef change = view.getDiffModel();
        final DiffSegment segment = change == null ? null : segmentAt(change.getUnified(), line);
        if (segment == null) {
            return null;
        }
        // Lines before the segment's end line are its left part; the rest, up to the pair index,
        // are its right part.
        final boolean onLeft = line < segment.getEndLine();
        return copy(unifiedLines(change.getUnified(), onLeft ? segment.getStartLine() : segment.getEndLine(), onLeft ? segment.getEndLine() : segment.getPairIndex()));
    }

    /** The unified change at the line, both sides: its removed lines, then its added ones. */
    @Nullable
    Runnable unifiedBlockAction(int line, boolean leftSide, boolean rightSide) {
        final ChangeRef change = view.getDiffModel();
        final DiffSegment segment = change == null ? null : segmentAt(change.getUnified(), line);
        // Start line to pair index covers the left part and then the right part, giving the
        // removed-then-added order.
        return segment == null ? null : copy(unifiedLines(change.getUnified(), segment.getStartLine(), segment.getPairIndex()));
    }

    @Nullable
    Runnable sideTextAction(int line, boolean leftSide) {
        final ChangeRef change = view.getDiffModel();
        return change == null ? null : copy(sideLines(change, Side2.fromLeft(leftSide), line, line + 1));
    }

    @Nullable
    Runnable sideChangeAction(int line, boolean leftSide) {
        final ChangeRef change = view.getDiffModel();
        final Side2 side = Side2.fromLeft(leftSide);
        // The change is found by the clicked side's line number, and its bounds on that side give
        // the copied lines.
        final DiffRange range = change == null ? null : rangeAt(change, side, line);
        return range == null ? null : copy(sideLines(change, side, range.getStart(side), range.getEnd(side)));
    }

    @Nullable
    Runnable sideSelectionAction(boolean leftSide) {
        final String selected = (leftSide ? left : right).getText().getSelectionText();
        // Copies the pane's selected text as it stands, not by whole lines; nothing selected gives
        // null.
        return selected.isEmpty() ? null : copy(selected);
    }

    /** The moved block at the line: its lines on this side; null where the line is in no moved block. */
    @Nullable
    Runnable sideMovedBlockAction(int line, boolean leftSide) {
        final ChangeRef change = view.getDiffModel();
        final Side2 side = Side2.fromLeft(leftSide);
        // The side's block model finds the moved block, and its start and end bound the copied
        // lines.
        final ChangeSpan span = change == null ? null : change.getSide(side).getBlockModel().getBlockAt(line);
        return span == null ? null : copy(sideLines(change, side, span.getStart(), span.getEnd()));
    }

    /** The change at the line, both sides: its left lines, then its right ones. */
    @Nullable
    Runnable sideBlockAction(int line, boolean leftSide) {
        final ChangeRef change = view.getDiffModel();
        // The range is found by the clicked side's line, but both sides' lines are copied, each in
        // its own numbering.
        final DiffRange range = change == null ? null : rangeAt(change, Side2.fromLeft(leftSide), line);
        return range == null ? null : copy(sideLines(change, Side2.LEFT, range.getStart(Side2.LEFT), range.getEnd(Side2.LEFT))
                + sideLines(change, Side2.RIGHT, range.getStart(Side2.RIGHT), range.getEnd(Side2.RIGHT)));
    }

    private void register(Consumer<Action2> register, Event2 id, String text, Consumer<Runnable> runner, java.util.function.Supplier<Runnable> work) {
        // The work is asked for each time the action runs. Null means there is nothing to copy and
        // beeps; otherwise the runner decides when the copy happens.
        final Action2 action = Action2.create(text, () -> {
            final Runnable runnable = work.get();
            if (runnable == null) {
                Cleanup.beep();
            }
            else {
                runner.accept(runnable);
            }
        });
        action.bindTo(id);
        register.accept(action);
    }

    /** What: 0 the line, 1 the change, 2 the block; in the shown view, at its caret. */
    @Nullable
    private Runnable atCaret(boolean leftSide, int what) {
        if (view.isUnified()) {
            // The unified view has one caret, so the left and right commands read the same line
            // there.
            final int line = unified.getCaretLine();
            return what == 0 ? unifiedTextAction(line, leftSide, !leftSide) : what == 1 ? unifiedChangeAction(line, leftSide, !leftSide) : unifiedBlockAction(line, leftSide, !leftSide);
        }
        final int line = (leftSide ? left : right).getCaretLine();
        return what == 0 ? sideTextAction(line, leftSide) : what == 1 ? sideChangeAction(line, leftSide) : sideBlockAction(line, leftSide);
    }

    @Nullable
    private Runnable selectionAtCaret(boolean leftSide) {
        // In the unified view the flag is flipped because unifiedSelectionAction asks for the
        // right side, so the left command copies left and shared lines.
        return view.isUnified() ? unifiedSelectionAction(!leftSide) : sideSelectionAction(leftSide);
    }

    @Nullable
    private static Runnable copy(String text) {
        // Empty text gives null so the command beeps instead of copying nothing.
        return text.isEmpty() ? null : () -> Cleanup.copyToClipboard(text);
    }

    private static String unifiedLines(TextModel lines, int from, int to) {
        final StringBuilder result = new StringBuilder();
        for (int line = Math.max(0, from); line < Math.min(to, lines.getLineCount()); line++) {
            if (lines.getLine(line) == DiffLine.text) {
                appendLine(result, lines.getLineText(line));
            }
        }
        return result.toString();
    }

    private static String sideLines(ChangeRef change, Side2 side, int from, int to) {
        final DiffSpanModel lines = change.getSide(side);
        final StringBuilder result = new StringBuilder();
        for (int line = Math.max(0, from); line < Math.min(to, lines.getLineCount()); line++) {
            if (lines.getLine(line) == DiffLine.text) {
                appendLine(result, lines.getLineText(line));
            }
        }
        return result.toString();
    }

    /** A line's text with its line break (the texts may come with or without it). */
    private static void appendLine(StringBuilder result, String text) {
        result.append(text);
        if (!text.endsWith("\n")) {
            result.append('\n');
        }
    }

    @Nullable
    private static DiffSegment segmentAt(TextModel lines, int line) {
        for (DiffSegment segment : (List<DiffSegment>) lines.getSegments()) {
            // A line belongs to a segment from its start line up to, but not including, its pair
            // index, so both its left and right parts match; the first such segment wins.
            if (segment.getStartLine() <= line && line < segment.getPairIndex()) {
                return segment;
            }
        }
        return null;
    }

    @Nullable
    private static DiffRange rangeAt(ChangeRef change, Side2 side, int line) {
        for (DiffRange range : (List<DiffRange>) change.getRanges(true)) {
            if (range.getStart(side) <= line && (line < range.getEnd(side) || range.getLength(side) == 0 && line == range.getStart(side))) {
                return range;
            }
        }
        return null;
    }
}
