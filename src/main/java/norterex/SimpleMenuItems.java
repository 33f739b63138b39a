/*
 * Adds one context-menu action that copies the lines covered by this pane's selection into the
 * other pane at the line holding that pane's caret. The edit goes through the other pane's undo
 * context, and the whole merge panel is refreshed afterwards. Subclasses supply only the other
 * pane's name for the label, which starts with the given prefix.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

/** The context menu item that inserts the pane's selected lines into another pane at its caret's line. */
abstract class SimpleMenuItems implements MenuItemContributor {
    @NotNull
    private final AbstractMergePanel panel;
    @NotNull
    private final TextPane pane;
    @NotNull
    private final TextPane other;
    @NotNull
    private final String prefix;
    @NotNull
    private final UndoContext otherUndo;

    SimpleMenuItems(@NotNull AbstractMergePanel panel, @NotNull TextPane pane, @NotNull TextPane other, @NotNull String prefix,
                    @NotNull UndoContext otherUndo) {
        this.panel = panel;
        this.pane = pane;
        this.other = other;
        this.prefix = prefix;
        this.otherUndo = otherUndo;
    }

    @NotNull
    abstract String getOtherName();

    @Override
    public void createMenuItems(int localIndex, Integer remoteIndex, @NotNull ActionSink sink) {
        final StyledText text = pane.getTextWidget();
        final Action2 insert = Action2.create(prefix + "Insert Selected Lines into " + getOtherName(), () -> {
            final int first = text.getLineAtOffset(text.getSelection().x);
            final int last = text.getLineAtOffset(Math.max(text.getSelection().x, text.getSelection().y - 1));
            final StyledText target = other.getTextWidget();
            final int line = target.getLineAtOffset(target.getCaretOffset());
            // The caret's line is passed as both bounds, and last + 1 is the end bound for the
            // selected lines.
            LineBlockEditor.replaceLines(line, line, pane.getLines(first, last + 1), other, otherUndo);
            panel.refreshAll();
        });
        // Enabled only while this pane has a selection and the other pane accepts edits.
        insert.setEnabled(pane.isSelectionActive() && other.isEditable());
        sink.add(insert);
    }
}
