package norterex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

/** The undo history of one merge editor pane: every edit of its text, typed or taken from another pane, can be undone and redone. */
public final class UndoContext {
    private record Edit(int start, @NotNull String removed, @NotNull String inserted) {
    }

    @NotNull
    private final TextPane pane;
    private final Deque<Edit> undo = new ArrayDeque<>();
    private final Deque<Edit> redo = new ArrayDeque<>();
    private boolean replaying;

    UndoContext(@NotNull TextPane pane) {
        this.pane = pane;
        final StyledText text = pane.getTextWidget();
        text.addExtendedModifyListener(e -> {
            if (!replaying) {
                undo.push(new Edit(e.start, e.replacedText, text.getTextRange(e.start, e.length)));
                redo.clear();
            }
        });
        pane.setUndoContext(this);
    }

    /** Replaces text of the pane (as a change taken from another pane: its blocks are already resized). */
    public void replaceTextRange(int start, int length, @NotNull String text) {
        pane.replaceResized(start, length, text);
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
            redo.push(edit);
        }
    }

    void redo() {
        if (!redo.isEmpty()) {
            final Edit edit = redo.pop();
            replay(edit.start(), edit.removed().length(), edit.inserted());
            undo.push(edit);
        }
    }

    void clear() {
        undo.clear();
        redo.clear();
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
