package norterex;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/** The window a menu bar is built for: it gets the bar and fills the menus' placeholders it knows. */
public interface MenuHost {
    void contributePlaceholders(@NotNull PlaceholderMap placeholders);

    @NotNull
    Shell getMenuParent();
}
