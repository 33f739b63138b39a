/*
 * Keeps undo and redo stacks for a StyledText. Every edit the widget reports through its extended
 * modify event is pushed onto the undo stack. Key presses caught before the widget handles them
 * pop an edit from one stack, apply it backwards or again, and push it onto the other. The
 * replaying flag keeps a replayed change from being recorded as a new edit.
 */
package norterex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ExtendedModifyEvent;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Undo and redo for an editable StyledText, which has none of its own: Ctrl/Cmd+Z undoes the last edit,
 * Ctrl/Cmd+Y or Ctrl/Cmd+Shift+Z redoes it. A new edit clears what could be redone.
 */
public final class StyledTextSupport {
    /**
     * Beyond 500 recorded edits the oldest undo entry is dropped.
     */
    private static final int LIMIT = 500;

    /**
     * Holds enough to apply an edit either way: at start, the removed text swaps with the inserted
     * text.
     */
    private record Edit(int start, @NotNull String removed, @NotNull String inserted) {
    }

    private final StyledText text;
    private final Deque<Edit> undo = new ArrayDeque<>();
    private final Deque<Edit> redo = new ArrayDeque<>();
    private boolean replaying;

    public StyledTextSupport(@NotNull StyledText text) {
        this.text = text;
        text.addExtendedModifyListener(this::recordEdit);
        text.addVerifyKeyListener(event -> {
            // Only keys still allowed through are looked at; setting doit to false keeps the
            // widget from also acting on the shortcut.
            if (event.doit && handleKey(event)) {
                event.doit = false;
            }
        });
    }

    private void recordEdit(@NotNull ExtendedModifyEvent event) {
        if (replaying) {
            return;
        }
        // event.length is the inserted length, so the inserted text is read back from the widget
        // after the change.
        undo.push(new Edit(event.start, event.replacedText, text.getTextRange(event.start, event.length)));
        if (undo.size() > LIMIT) {
            // push adds at the front, so removeLast drops the oldest edit.
            undo.removeLast();
        }
        redo.clear();
    }

    private boolean handleKey(@NotNull KeyEvent event) {
        if (!text.getEditable()) {
            return false;
        }
        // Only the modifier bits are compared exactly, so Ctrl+Shift+Z does not pass the plain
        // undo test and any extra modifier matches neither shortcut.
        final int modifiers = event.stateMask & SWT.MODIFIER_MASK;
        final int key = Character.toLowerCase(event.keyCode);
        if (modifiers == SWT.MOD1 && key == 'z') {
            replay(undo, redo, true);
            // Returns true even with nothing to undo, so the shortcut is used up either way.
            return true;
        }
        if (modifiers == SWT.MOD1 && key == 'y' || modifiers == (SWT.MOD1 | SWT.SHIFT) && key == 'z') {
            replay(redo, undo, false);
            return true;
        }
        return false;
    }

    private void replay(@NotNull Deque<Edit> from, @NotNull Deque<Edit> to, boolean backwards) {
        final Edit edit = from.poll();
        if (edit == null) {
            return;
        }
        // Undo removes what the edit inserted and puts back what it removed; redo does the
        // reverse. Typing "ab" over "x" at 5 is undone by replacing 2 characters at 5 with "x".
        final String remove = backwards ? edit.inserted() : edit.removed();
        final String insert = backwards ? edit.removed() : edit.inserted();
        replaying = true;
        try {
            text.replaceTextRange(edit.start(), remove.length(), insert);
        }
        finally {
            // The flag is cleared even if the replacement throws, so later edits are still
            // recorded.
            replaying = false;
        }
        // Puts the caret after the text just inserted and scrolls it into view.
        text.setSelection(edit.start() + insert.length());
        text.showSelection();
        to.push(edit);
    }
}
