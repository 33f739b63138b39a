/*
 * Builds the details pane's text area and fills it with a coloured message giving the
 * selected-commit count on each select call; create must run before select, because select writes
 * into the text area that create stores.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The details pane's panel while no single commit or pair is selected: how many commits are selected. */
final class CountPanel {
    private static final ColorKey LABEL_COLOR = new ColorKey("table.auxiliary.foregroundDark");

    @NotNull
    private final ChangeSet cursors;
    private StyledText text;

    CountPanel(@NotNull ChangeSet cursors) {
        this.cursors = cursors;
    }

    @NotNull
    Control create(@NotNull LayoutHost host) {
        text = CommitDetailsPanel.createTextArea(host, true);
        // Registers the new text area with the ChangeSet passed in at construction.
        cursors.setControl(text);
        return text;
    }

    void select(int count) {
        final StyledTextBuilder sink = new StyledTextBuilder();
        // A count of 0 gives "No commit selected."; any other count, even 1, uses the plural form,
        // e.g. 3 gives "3 commits selected.".
        sink.appendColored(count == 0 ? "No commit selected." : count + " commits selected.", LABEL_COLOR);
        sink.applyTo(text);
    }
}
