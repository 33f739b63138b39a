/*
 * Shows a single line of text as a skinned banner label, with the same text also set as its
 * tooltip. setText asks for a new layout only when the text really changes. refreshText reports
 * false while no text is set. Sizing and arrangement are both delegated to AbstractPane for the
 * label alone.
 */
package norterex;

import java.util.Objects;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class InfoBanner extends AbstractPane {

    private Label label;

    private @Nullable String text;

    @Override
    protected void createContent(final @NotNull Composite parent) {
        ControlThemes.setSkinClass("banner", parent);
        this.label = WidgetSetup.createLabel(parent);
    }

    @Override
    protected boolean refreshText(boolean b) {
        final String t = this.text;
        // A null text leaves the label as it was and signals that there is nothing to show.
        if (t == null) return false;
        this.label.setText(t);
        this.label.setToolTipText(t);
        return true;
    }

    @Override
    protected Point computeSize() {
        // The size of the banner is the label's measured size alone.
        final var lb = AbstractPane.measure(this.label, true);
        return new Point(lb.x, lb.y);
    }

    @Override
    protected void layoutBanner() {
        AbstractPane.arrange(this.label, true);
    }

    void setText(final @Nullable String text) {
        // Objects.equals handles null, so setting null twice, or the same string twice, causes no
        // layout request.
        if (!Objects.equals(this.text, text)) {
            this.text = text;
            requestLayout();
        }
    }
}
