package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** What a link in a graph row does: opened in the browser, its menu offers to open or copy it, as any text's link. */
final class LabelStyle implements LinkActions {
    @Override
    public void open(@NotNull String href, @Nullable Object data) {
        DEFAULT.open(href, data);
    }

    @Override
    @Nullable
    public String getTooltip(@NotNull String href) {
        return DEFAULT.getTooltip(href);
    }

    @Override
    public void populateMenu(@NotNull String href, @Nullable Object data, @NotNull ActionSink menu, @NotNull Control parent) {
        DEFAULT.populateMenu(href, data, menu, parent);
    }
}
