package norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;

/** An icon of the compare and merge views. */
public interface CompareIcon {
    @NotNull
    Image getImage();
}
