/*
 * Hands out transparent images from one lazily created shared registry. It caches one image per
 * width and height, so repeated requests for a size share one object. get makes the image again
 * once it has been disposed, and dispose releases every cached image and empties the cache.
 */
package norterex;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/** The application's images; each is a blank placeholder of the size its caller expects. */
public final class ImageRegistry {
    private static ImageRegistry instance;

    private final Map<Point, Image> images = new HashMap<>();

    private ImageRegistry() {
    }

    @NotNull
    public static synchronized ImageRegistry getInstance() {
        if (instance == null) {
            instance = new ImageRegistry();
        }
        return instance;
    }

    /** A transparent image of the given size, made once for each size. */
    @NotNull
    public synchronized Image get(int width, int height) {
        final Point size = new Point(width, height);
        Image image = images.get(size);
        if (image == null || image.isDisposed()) {
            // The image data is 24-bit direct colour, and the alpha array is left zeroed, so every
            // pixel is fully transparent; a 64 by 64 image gets 4096 alpha bytes.
            final ImageData data = new ImageData(width, height, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
            data.alphaData = new byte[width * height];
            image = new Image(Display.getDefault(), data);
            images.put(size, image);
        }
        return image;
    }

    synchronized void dispose() {
        for (Image image : images.values()) {
            image.dispose();
        }
        images.clear();
    }
}
