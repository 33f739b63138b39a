package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.Nullable;

/** The color a refs list paints a row's name in; null: the list's default. */
public interface ColorProvider {
    @Nullable
    Color getColor(ListItem item);
}
