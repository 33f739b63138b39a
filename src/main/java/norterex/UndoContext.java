package norterex;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

import norterex.merge.ChangeBlock;
import norterex.merge.LineMapping;

/**
 * The undo history of one merge editor pane: every edit of its text, typed or taken from another pane, can be undone and redone,
 * with the change of its blocks' status that came with it (their statuses before and after).
 */
public final class UndoContext {
    private record Edit(int start, @NotNull String removed, @NotNull String inserted, @NotNull Map<ChangeBlock, BlockStatus[]> statuses) {
    }

    @NotNull
    private final TextPane pane;
    private final Deque<Edit> undo = new ArrayDeque<>();
    private final Deque<Edit> redo = new ArrayDeque<>();
    // the edits undone and redone together with the one before them
    private final Set<Edit> joined = Collections.newSetFromMap(new IdentityHashMap<>());
    // the pane's blocks right after a change taken in several replacements, by its last edit: a redo of it sizes them again
    private final Map<Edit, LineMapping> taken = new IdentityHashMap<>();
    private boolean replaying;

    UndoContext(@NotNull TextPane pane) {
        this.pane = pane;
        final StyledText text = pane.getTextWidget();
        text.addExtendedModifyListener(e -> {
            if (!replaying) {
                undo.push(new Edit(e.start, e.replacedText, text.getTextRange(e.start, e.length), new HashMap<>()));
                redo.clear();
            }
        });
        pane.setUndoContext(this);
    }

    /** Replaces text of the pane (as a change taken from another pane: its blocks are already resized). */
    public void replaceTextRange(int start, int length, @NotNull String text) {
        pane.replaceResized(start, length, text);
    }

    /** Runs the job; the edits it makes are undone and redone as one (a change taken in several replacements). */
    void asOne(@NotNull Runnable job) {
        final int size = undo.size();
        job.run();
        undo.stream().limit(Math.max(0, undo.size() - size - 1)).forEach(joined::add);
        if (undo.size() > size) {
            taken.put(undo.peek(), new LineMapping());
            taken.get(undo.peek()).copyFrom(pane.getMapping());
        }
    }

    /** Gives the blocks the status (a change taken into the pane solves them), as part of the pane's last edit. */
    void setStatus(@NotNull BlockStatus status, @NotNull ChangeBlock... blocks) {
        for (ChangeBlock block : blocks) {
            if (!undo.isEmpty()) {
                undo.peek().statuses().put(block, new BlockStatus[]{block.getStatus(), status});
            }
            block.setStatus(status);
        }
        pane.blocksChanged();
    }

    boolean canUndo() {
        return !undo.isEmpty();
    }

    boolean canRedo() {
        return !redo.isEmpty();
    }

    void undo() {
        if (!undo.isEmpty()) {
            final Edit edit = undo.pop();
            replay(edit.start(), edit.inserted().length(), edit.removed());
            setStatuses(edit, 0);
            redo.push(edit);
            if (joined.contains(edit)) {
                undo();
            }
        }
    }

    void redo() {
        if (!redo.isEmpty()) {
            final Edit edit = redo.pop();
            replay(edit.start(), edit.removed().length(), edit.inserted());
            setStatuses(edit, 1);
            undo.push(edit);
            if (!redo.isEmpty() && joined.contains(redo.peek())) {
                redo();
            } else if (taken.containsKey(edit)) {
                pane.getMapping().copyFrom(taken.get(edit));
                pane.blocksChanged();
            }
        }
    }

    void clear() {
        undo.clear();
        redo.clear();
        joined.clear();
        taken.clear();
    }

    // the statuses of the edit's blocks before it (0) or after it (1)
    private void setStatuses(@NotNull Edit edit, int when) {
        if (!edit.statuses().isEmpty()) {
            edit.statuses().forEach((block, statuses) -> block.setStatus(statuses[when]));
            pane.blocksChanged();
        }
    }

    private void replay(int start, int length, @NotNull String text) {
        replaying = true;
        try {
            pane.getTextWidget().replaceTextRange(start, length, text);
            pane.getTextWidget().setCaretOffset(start + text.length());
        } finally {
            replaying = false;
        }
    }
}
