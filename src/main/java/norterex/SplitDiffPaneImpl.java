package norterex;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The side-by-side changes pane: the two sides' text views and the connector strip between them. */
final class SplitDiffPaneImpl extends SplitDiffPane {
    @NotNull private final ColorScheme2 colors;
    @NotNull private final Settings2 settings;
    @NotNull private final Supplier stateSupplier;
    private DiffTextView left;
    private DiffTextView right;
    private DiffConnector connector;
    private List changes = Collections.emptyList();

    SplitDiffPaneImpl(boolean sliderVisible, @NotNull ColorScheme2 colors, @NotNull Supplier stateSupplier, @NotNull Settings2 settings) {
        super(sliderVisible, colors, stateSupplier);
        this.colors = colors;
        this.settings = settings;
        this.stateSupplier = stateSupplier;
    }

    @Override
    protected BootConfig createPanes(Composite leftArea, Composite holder, Composite rightArea) {
        left = new DiffTextView(leftArea, colors, settings, Side2.LEFT);
        right = new DiffTextView(rightArea, colors, settings, Side2.RIGHT);
        connector = new DiffConnector(holder, left, right, colors, () -> changes);
        return new BootConfig<>(left, connector, right);
    }

    /** Shows the compared file (the supplier's current one) on both sides, or nothing. */
    void setContents(@Nullable ChangeRef file) {
        if (file == null) {
            changes = Collections.emptyList();
            left.clear();
            right.clear();
        }
        else {
            changes = file.getLines(true);
            left.setFile(file, changes);
            right.setFile(file, changes);
        }
        setDiff(file);
        // emptied while the view's supplier may already hand the next change (ChangesViewBase.reloadView's wrap switch)
        if (file != null) {
            scrollTo(null, null);
        }
    }

    /** The strip between the sides (the changes view's overlay). */
    @NotNull
    DiffConnector getConnector() {
        return connector;
    }

    /** The text views of the left and right side. */
    @NotNull
    DiffTextView getSide(@NotNull Side2 side) {
        return side.isLeft() ? left : right;
    }
}
