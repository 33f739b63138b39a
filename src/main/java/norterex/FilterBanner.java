package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A filter bar of the log view: a banner above the graph with a line saying what the graph is restricted to, and an optional button; shown while it has a line. */
abstract class FilterBanner extends AbstractPane {
    private Label label;
    @Nullable
    private Button button;
    @Nullable
    private String text;

    /** The button's action, if the banner has one. */
    @Nullable
    protected Action2 createAction() {
        return null;
    }

    @Override
    protected void createContent(@NotNull Composite parent) {
        ControlThemes.setSkinClass("banner", parent);
        label = WidgetSetup.createLabel(parent);
        final Action2 action = createAction();
        if (action != null) {
            button = createButton(action);
        }
    }

    @Override
    protected boolean refreshText(boolean available) {
        if (text == null || !available) {
            return false;
        }
        label.setText(text);
        return true;
    }

    @Override
    protected Point computeSize() {
        final Point size = measure(label, true);
        final int height = button != null ? Math.max(size.y, computeButtonSize(button).y) : size.y;
        return new Point(size.x, height);
    }

    @Override
    protected void layoutBanner() {
        if (button != null) {
            layoutButton(button);
        }
        arrange(label, true);
    }

    /** Sets the line (null: nothing to say, the banner hides). */
    protected final void setText(@Nullable String text) {
        if (!java.util.Objects.equals(this.text, text)) {
            this.text = text;
            requestLayout();
        }
    }
}
