package norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;

/** A compare view icon that is a ready image. */
public final class SwtImageIcon implements CompareIcon {
    private final Image image;

    public SwtImageIcon(@NotNull Image image) {
        this.image = image;
    }

    @NotNull
    @Override
    public Image getImage() {
        return image;
    }
}
