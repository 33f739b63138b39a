package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The history pane's filter banner above the graph: while the commit filter is set, says how many commits the graph the
 * pane shows holds (setGraph: the filtered graph once it is loaded); hidden while the filter is empty.
 */
final class TreeView extends AbstractPane {
    @NotNull private final TreeCallback callback;
    @NotNull private final GraphLogFilter filter;
    @NotNull private final Context graph;
    @Nullable private GraphLayout2 model;
    private Label label;

    TreeView(@NotNull TreeCallback callback, @NotNull GraphLogFilter filter, @NotNull Context graph) {
        this.callback = callback;
        this.filter = filter;
        this.graph = graph;
        filter.addListener(visible -> requestLayout());
    }

    @Override
    protected void createContent(@NotNull Composite parent) {
        ControlThemes.setSkinClass("banner", parent);
        label = WidgetSetup.createLabel(parent);
    }

    @Override
    protected boolean refreshText(boolean available) {
        if (model == null || filter.isFilterEmpty() || !available) {
            return false;
        }
        final int count = model.getNodeCount();
        label.setText("The filter matches " + count + (count == 1 ? " commit." : " commits."));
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

    public void setGraph(@Nullable GraphLayout2 model) {
        if (this.model != model) {
            this.model = model;
            requestLayout();
        }
    }
}
