/*
 * Turns a brush into an SWT image and caches one image per brush instance, matched by identity,
 * for the program's lifetime. Each image is freed when the display is disposed. The map isn't
 * synchronized, and of calls Cleanup.assertEdt before using it.
 */
package norterex;

import java.util.IdentityHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/** A brush painted into an image, for a button that shows images; one image per brush, freed with the display. */
final class BrushImage {
    private static final Map<Brush, Image> images = new IdentityHashMap<>();

    private BrushImage() {
    }

    @NotNull
    static Image of(@NotNull Brush brush) {
        Cleanup.assertEdt();
        return images.computeIfAbsent(brush, BrushImage::paint);
    }

    private static Image paint(@NotNull Brush brush) {
        Display display = Cleanup.getDisplay();
        // The size is at least 1×1, because SWT refuses to create an image for a brush that
        // reports zero width or height.
        Image image = new Image(display, Math.max(1, brush.getWidth()), Math.max(1, brush.getHeight()));
        GC gc = new GC(image);
        try {
            gc.setBackground(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
            gc.fillRectangle(0, 0, brush.getWidth(), brush.getHeight());
            gc.setAntialias(SWT.ON);
            brush.paint(0, 0, brush.getHeight(), gc);
        } finally {
            gc.dispose();
        }
        ImageData data = image.getImageData();
        // The background colour painted first becomes the transparent pixel, so only the brush's
        // own strokes show. The first image is disposed once its data has been taken.
        data.transparentPixel = data.palette.getPixel(display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND).getRGB());
        image.dispose();
        Image transparent = new Image(display, data);
        display.disposeExec(transparent::dispose);
        return transparent;
    }
}
