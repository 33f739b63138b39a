package norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;

/** A frame of an animation that is shown as an image. */
final class ImageFrame implements AnimationFrame {
    private final @NotNull Image image;

    ImageFrame(@NotNull Image image) {
        this.image = image;
    }

    @NotNull
    Image getImage() {
        return image;
    }
}
