/*
 * Keeps one pre-rendered, scaled copy of a source image drawn over the ImageView backdrop, for
 * reuse across paints. getScaledImage returns the held copy while source, size, mode, backdrop
 * version and DPI-aware flag all match; otherwise it disposes the copy and renders a new one.
 * clearCache frees the copy, and renderImage draws at logical size onto an image enlarged by the
 * target zoom.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.ImageGcDrawer;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.internal.DPIUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ScaledImageCache {

  private static final BooleanProp cacheDpiAwareOption = new CacheDpiAwareOption();

  private final Device device;

  private @Nullable Image cachedImage;
  /**
   * These fields record what cachedImage was rendered with and act as its cache key.
   */
  private @Nullable Image sourceImage;
  private int cachedDpi;
  private int cachedMode;
  private boolean cachedAware;

  /**
   * Paints the backdrop first, so a cached image covers whatever lies beneath it when drawn.
   */
  private static void drawScaled(@Nullable Image sourceImage, int scaledWidth, int scaledHeight, int imageMode, Rectangle originalBounds,
                         GC gc) {
    ImageView.drawBackdrop(0, 0, scaledWidth, scaledHeight, gc);
    gc.setInterpolation(imageMode);
    if (sourceImage != null) {
      gc.drawImage(sourceImage,
                   0,
                   0,
                   originalBounds.width, originalBounds.height,
                   0,
                   0,
                   scaledWidth, scaledHeight);
    }
  }

  ScaledImageCache(@NotNull Device device) {
    this.device = device;
  }

  @NotNull Image getScaledImage(@Nullable Image sourceImage, int scaledWidth, int scaledHeight, int imageMode,
                                    @NotNull Rectangle originalBounds) {
    int currentDpi = ImageView.getBackdropVersion();
    // The DPI-aware form applies only to smooth rendering and needs the option enabled.
    boolean dpiAware = imageMode == SWT.HIGH && cacheDpiAwareOption.getValue();
    // check if the cached image can be used
    if (cachedImage != null) {
      Rectangle bounds = this.cachedImage.getBounds();
      // The source image is compared by identity; any difference in the key discards the old
      // image.
      if (this.sourceImage == sourceImage && bounds.width == scaledWidth && bounds.height == scaledHeight
        && cachedDpi == currentDpi && cachedMode == imageMode && cachedAware == dpiAware
      ) {
        return cachedImage;
      } else {
        clearCache();
      }
    }

    ImageGcDrawer drawer = (gc, w, h) -> drawScaled(sourceImage, w, h, imageMode, originalBounds, gc);
    if (imageMode != SWT.HIGH) {
      // draw the scaled image once and keep reusing it
      cachedImage = renderImage(drawer, scaledWidth, scaledHeight, 100);
    } else if (dpiAware) {
      // cache the image data at 100% and render other zoom levels on demand
      ImageData imageData = renderImageData(drawer, scaledWidth, scaledHeight, 100);
      // The provider hands out the 100% data rendered above and renders any other zoom again on
      // each request.
      cachedImage = new Image(device, new ImageDataProvider() {
        @Override public ImageData getImageData(int zoom) {
          return zoom == 100 ? imageData : renderImageData(drawer, scaledWidth, scaledHeight, zoom);
        }
      });
    } else {
      // cache a single image rendered at 100% scaling
      DPIUtil.runWithAutoScaleValue("100", () -> cachedImage = renderImage(drawer, scaledWidth, scaledHeight, 100));
    }
    this.sourceImage = sourceImage;
    cachedDpi = currentDpi;
    cachedMode = imageMode;
    cachedAware = dpiAware;
    return Check.require(cachedImage);
  }

  void clearCache() {
    if (cachedImage != null) {
      cachedImage.dispose();
      cachedImage = null;
    }
    sourceImage = null;
  }

  /**
   * Renders at the target zoom under an auto-scale of 100, reads the pixels back at zoom 100, and
   * disposes the temporary image.
   */
  private ImageData renderImageData(ImageGcDrawer drawer, int scaledWidth, int scaledHeight, int targetDpi) {
    LazyRef<ImageData> imageDataHolder = new LazyRef<>();
    // Make sure to use imageData at 100% only
    DPIUtil.runWithAutoScaleValue("100", () -> {
      Image dpiSpecificImage = renderImage(drawer, scaledWidth, scaledHeight, targetDpi);
      try {
        imageDataHolder.set(dpiSpecificImage.getImageData(100));
      } finally {
        dpiSpecificImage.dispose();
      }
    });
    return Check.require(imageDataHolder.get());
  }

  /**
   * Example: 200×100 at zoom 150 makes a 300×150 image with a 1.5 scale transform, while the
   * drawer still draws 200×100; sizes are rounded and kept at least 1.
   */
  private Image renderImage(ImageGcDrawer drawer, int scaledWidth, int scaledHeight, int targetDpi) {
    // the image is sized for the target zoom, the drawer works in logical coordinates
    float scaleFactor = targetDpi / 100f;
    Image image = new Image(device, Math.max(1, Math.round(scaledWidth * scaleFactor)), Math.max(1, Math.round(scaledHeight * scaleFactor)));
    GC gc = new GC(image);
    Transform transform = new Transform(device);
    try {
      transform.scale(scaleFactor, scaleFactor);
      gc.setTransform(transform);
      drawer.drawOn(gc, scaledWidth, scaledHeight);
    } finally {
      gc.dispose();
      transform.dispose();
    }
    return image;
  }
}
