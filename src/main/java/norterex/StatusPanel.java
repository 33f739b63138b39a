package norterex;

import java.util.Objects;
import java.util.Set;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The history pane's status banner above the graph: how many commits the repository's refs point at
 * (RepoModel.collectRefs), with the shortcut of the status action when one is bound; hidden while there are none.
 */
final class StatusPanel extends AbstractPane {
    private Label label;
    @NotNull private Set refs = Set.of();
    @Nullable private String shortcut;

    @Override
    protected void createContent(@NotNull Composite parent) {
        ControlThemes.setSkinClass("banner", parent);
        label = WidgetSetup.createLabel(parent);
    }

    @Override
    protected boolean refreshText(boolean available) {
        if (refs.isEmpty() || !available) {
            return false;
        }
        final String text = "Refs point at " + refs.size() + (refs.size() == 1 ? " commit." : " commits.")
                + (shortcut != null ? " Status: " + shortcut : "");
        label.setText(text);
        return true;
    }

    @Override
    protected Point computeSize() {
        final Point size = measure(label, true);
        return new Point(size.x, size.y);
    }

    @Override
    protected void layoutBanner() {
        arrange(label, true);
    }

    public void setRefs(@NotNull Set refs) {
        if (!this.refs.equals(refs)) {
            this.refs = refs;
            requestLayout();
        }
    }

    public void setShortcut(@Nullable String shortcut) {
        if (!Objects.equals(this.shortcut, shortcut)) {
            this.shortcut = shortcut;
            requestLayout();
        }
    }
}
