package norterex;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fills the graph table's context menu for the point it was asked at (null when opened by keyboard); LinkContextMenu
 * fills it for a link under the point and passes other points to its fallback.
 */
public interface MenuFiller {
    void fillMenu(@NotNull Menu menu, @Nullable Point location);

    void dispose();
}
