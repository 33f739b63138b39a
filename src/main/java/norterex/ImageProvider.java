/*
 * Supplies the image for a cell given its CellStyle and Display, or null when there is none.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ImageProvider {

    @Nullable Image createImage(@NotNull CellStyle cellStyle, @NotNull Display display);
}
