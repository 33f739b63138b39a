package norterex;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;

/** The text of a filter field and its regular-expression toggle (see RefSearchBar). */
final class SearchField {
    final @NotNull Text text;
    final @NotNull ToolItem regExToggle;

    SearchField(@NotNull Text text, @NotNull ToolItem regExToggle) {
        this.text = text;
        this.regExToggle = regExToggle;
    }

    public @NotNull Control getControl() {
        return text;
    }
}
