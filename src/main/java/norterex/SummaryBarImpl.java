/*
 * Fills the changes view's summary label from three counts: init sets its tooltip once, and each
 * update rebuilds the text and lays out the label's parent again.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Label;

/** The changes view's summary label: how many changes add, remove or change lines. */
final class SummaryBarImpl implements SummaryBar {
    private final ChangesViewBase view;
    private final Label label;

    SummaryBarImpl(ChangesViewBase view, Label label) {
        this.view = view;
        this.label = label;
    }

    @Override
    public void init() {
        label.setToolTipText("Changes of the shown file: added, removed and changed blocks");
    }

    @Override
    public void update(int added, int removed, int changed) {
        final List<String> parts = new ArrayList<>();
        // Counts of zero or below are left out, so 3, 0, 1 gives "3 added, 1 changed", and all
        // zeros give an empty label.
        if (added > 0) {
            parts.add(added + " added");
        }
        if (removed > 0) {
            parts.add(removed + " removed");
        }
        if (changed > 0) {
            parts.add(changed + " changed");
        }
        if (!view.isDisposed()) {
            label.setText(String.join(", ", parts));
            // Laying out the parent again lets the label take the width of its new text.
            label.getParent().layout(true);
        }
    }
}
