package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lays out a composite's controls in one row ({@link SideLayout}): the first control takes the spare width, the ones
 * added after it keep their own width at the right.
 */
final class RowBuilder {
    private final @NotNull Composite composite;
    private final @NotNull List<Control> controls = new ArrayList<>();
    private @Nullable Control first;
    private @Nullable SideLayout layout;

    private RowBuilder(@NotNull Composite composite) {
        this.composite = composite;
    }

    @NotNull
    static RowBuilder in(@NotNull Composite composite) {
        return new RowBuilder(composite);
    }

    /** A row whose controls are laid out as they are added. */
    @NotNull
    static RowBuilder create(@NotNull Composite composite) {
        final RowBuilder builder = in(composite);
        builder.apply();
        return builder;
    }

    /** An empty fill: the controls added after it go to the right. */
    void addFiller() {
        if (layout == null) {
            apply();
        }
        layout.addSpacer();
        composite.layout(true);
    }

    void addFirst(@NotNull Control control) {
        first = control;
    }

    /** Gives the composite the row's layout; controls added later join the row. */
    void apply() {
        layout = SideLayout.create(composite);
        if (first != null) {
            layout.addFill(first);
        }
        for (Control control : controls) {
            layout.add(control);
        }
        composite.layout(true);
    }

    void add(@NotNull Control control) {
        controls.add(control);
        if (layout != null) {
            layout.add(control);
            composite.layout(true);
        }
    }
}
