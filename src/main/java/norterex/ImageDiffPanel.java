/*
 * Overlays two images in one area, either split by a movable wipe line or blended with adjustable
 * opacity, with mode toggles and a vertical 0–1000 slider on the left. setImages turns a
 * LoadedImage pair into SWT images. paint centres them at the scale from getEffectiveScale,
 * drawing shrunk images through two ScaledImageCache objects and larger ones directly. Blend mode,
 * blend position and zoom factor persist in ConfigStore, and disposeImages frees images and caches
 * on new input, on refresh and on dispose.
 */
package norterex;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scale;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ImageDiffPanel {

  private static final Logger log = LoggerFactory.getLogger("imageviewer");

  private final Composite root;
  private final Composite imageArea;
  private final ConfigStore settings;
  private final Scale scale;
  private final ScaledImageCache leftCache;
  private final ScaledImageCache rightCache;

  private boolean blending;
  private @Nullable Image leftImage;
  private @Nullable Image rightImage;
  /**
   * True when both digests match, including both sides absent; the slider is then disabled and
   * only the left image is drawn.
   */
  private boolean sameImages;
  private boolean rightOpaque;
  private int zoomFactor;

  public ImageDiffPanel(@NotNull ConfigStore settings, @NotNull Composite parent) {
    this.settings = settings;
    this.blending = settings.getBoolean("imageDiff.alphaBlending", false);
    this.zoomFactor = settings.getInt("imageDiff.zoomFactor", 0);

    this.root = new Composite(parent, SWT.NO_FOCUS | SWT.NO_RADIO_GROUP);
    root.setBackgroundMode(SWT.INHERIT_FORCE);

    this.imageArea = new Composite(root, SWT.DOUBLE_BUFFERED | SWT.NO_FOCUS);

    this.leftCache = new ScaledImageCache(root.getDisplay());
    this.rightCache = new ScaledImageCache(root.getDisplay());

    ModeGroup modeGroup = new ModeGroup();
    ModeToggle wipeToggle = new ModeToggle("Wipe", modeGroup, root);
    wipeToggle.getControl().setToolTipText("Compare images across a movable separator.");
    ModeToggle blendToggle = new ModeToggle("Blend", modeGroup, root);
    blendToggle.getControl().setToolTipText("Overlay images with adjustable opacity.");
    (blending ? blendToggle : wipeToggle).select();

    this.scale = new Scale(root, SWT.VERTICAL);
    // paint reads this range both as a wipe position across the image width and as blend opacity.
    scale.setMaximum(1000);
    if (blending) {
      scale.setSelection(getBlendScale());
    }
    scale.addListener(SWT.Selection, e -> saveBlendScale());
    // A context menu on the slider holds a checkbox tied to "imageDiff.reset", the setting that
    // decides whether a new file resets the slider.
    scale.addListener(SWT.MenuDetect, e -> ContextMenus.show(menu ->
                                                          menu.add(MenuItem.create("Reset for other file", shouldReset(), selection ->
                                                            settings.setBoolean("imageDiff.reset", !selection))),
                                                        e.x, e.y, scale));

    modeGroup.setOnChange((Runnable) () -> setBlending(blendToggle.isSelected()));

    // With the primary modifier held, the wheel zooms; otherwise each notch moves the slider by
    // 100, a tenth of its range, and doit is cleared so the event goes no further.
    imageArea.addListener(SWT.MouseWheel, e -> {
      if ((e.stateMask & SWT.MODIFIER_MASK) == SWT.MOD1) {
        zoom(e.count > 0);
      } else {
        int offset = e.count < 0 ? 100 : -100;
        scale.setSelection(Math.clamp(scale.getSelection() + offset, 0, 1000));
        saveBlendScale();
      }
      e.doit = false;
    });

    GridBuilder grid = GridBuilder.create(root);
    int labelColumn = grid.addPackedColumn();
    int imageColumn = grid.addFillColumn();
    int toggleRow = grid.addRow();
    int toggleArea = grid.addRow();
    grid.add(wipeToggle.getControl(), labelColumn, toggleRow);
    grid.add(blendToggle.getControl(), labelColumn, toggleArea);
    grid.add(scale, labelColumn, grid.addFillRow());
    grid.add(imageArea, imageColumn, toggleRow, 1, 3);

    root.addListener(SWT.Dispose, e -> disposeImages());
    imageArea.addListener(SWT.Paint, this::paint);
  }

  public Control getControl() {
    return root;
  }

  public void setImages(@Nullable LoadedImage leftData, @Nullable LoadedImage rightData, boolean reset) {
    if (root.isDisposed()) {
      return;
    }
    disposeImages();
    // dispose previously created SWT images before overwriting image data
    try {
      this.leftImage = leftData != null ? leftData.createImage(root.getDisplay()) : null;
    } catch (SWTException e) {
      log.error("Error loading image data", e);
      this.leftImage = null;
    }
    try {
      this.rightImage = rightData != null ? rightData.createImage(root.getDisplay()) : null;
    } catch (SWTException e) {
      log.error("Error loading image data", e);
      this.rightImage = null;
    }
    this.rightOpaque = rightImage != null && rightData.isOpaque();
    this.sameImages = Objects.equals(leftData, rightData);
    scale.setEnabled(!sameImages);
    // For a new file the zoom factor is reread, and if resetting is enabled the slider returns to
    // the stored blend position or the far left of the wipe.
    if (reset) {
      zoomFactor = settings.getInt("imageDiff.zoomFactor", 0);
    }
    if (reset && shouldReset()) {
      scale.setSelection(blending ? getBlendScale() : 0);
    }
    imageArea.redraw();
  }

  /**
   * Frees the images without loading new ones, so paint draws nothing until setImages runs again.
   */
  public void refresh(boolean reset) {
    if (root.isDisposed()) {
      return;
    }
    disposeImages();
    if (reset && shouldReset()) {
      scale.setSelection(blending ? getBlendScale() : 0);
    }
    imageArea.redraw();
  }

  private void setBlending(boolean enabled) {
    if (this.blending == enabled) {
      return;
    }
    this.blending = enabled;
    settings.setBoolean("imageDiff.alphaBlending", enabled);
    if (enabled) {
      scale.setSelection(getBlendScale());
    }
    imageArea.redraw();
  }

  private int getBlendScale() {
    return settings.getInt("imageDiff.blendScale", scale.getMaximum() / 2);
  }

  private void saveBlendScale() {
    if (blending) {
      settings.setInt("imageDiff.blendScale", scale.getSelection());
    }
    imageArea.redraw();
  }

  private boolean shouldReset() {
    return settings.getBoolean("imageDiff.reset", true);
  }

  private void disposeImages() {
    leftCache.clearCache();
    rightCache.clearCache();
    if (leftImage != null) {
      leftImage.dispose();
      leftImage = null;
    }
    if (rightImage != null) {
      rightImage.dispose();
      rightImage = null;
    }
  }

  /**
   * Steps the zoom cap by powers of two. Example: with a fit of 8 and an effective scale of 3, the
   * starting scale is 3 and zooming in gives highestOneBit(3)*2 = 4, so the factor becomes 4.
   * Zooming in from 4 gives 8, which reaches the fit, so the factor returns to 0. Zooming out from
   * 1 gives highestOneBit(0) = 0, which is raised to 1.
   */
  private void zoom(boolean zoomIn) {
    Image reference = leftImage != null ? leftImage : rightImage;
    if (reference == null) {
      return;
    }
    Rectangle bounds = reference.getBounds();
    float screenFit = getFitScale(bounds);
    float scale = getEffectiveScale(bounds);
    // round up to an integer scale, then step up or down by one power of two
    int startingScale = Math.max(1, (int) Math.ceil(scale));
    int zoomInCeiling = Math.max(1, zoomIn ? Integer.highestOneBit(startingScale) * 2 : Integer.highestOneBit(startingScale - 1));
    float zoomScale = Math.min(zoomInCeiling, screenFit);
    // nothing to do if the effective scale would not change
    if (Float.compare(scale, zoomScale) == 0) {
      return;
    }
    // A target at or above the fit scale is stored as 0, because getEffectiveScale never goes past
    // the fit.
    zoomFactor = zoomScale < screenFit ? zoomInCeiling : 0;
    settings.setInt("imageDiff.zoomFactor", zoomFactor);
    imageArea.redraw();
  }

  /**
   * Leaves 5-pixel margins above and below, where the wipe bar reaches past the image; the height
   * is kept at zero or more.
   */
  private Rectangle getImageArea() {
    Rectangle area = imageArea.getClientArea();
    area.y += 5;
    area.height = Math.max(0, area.height - 10);
    return area;
  }

  /**
   * Example: a 100×50 image in an 800×600 area fits at min(8, 12) = 8, under the caps of 32 and
   * 16383/100.
   */
  private float getFitScale(Rectangle bounds) {
    Rectangle area = getImageArea();
    // Limit images to picture area size and max scaling size
    return Math.min(Math.min(1f * area.width / bounds.width, 1f * area.height / bounds.height),
                    Math.min(32f, 16383f / Math.max(bounds.width, bounds.height)));
  }

  private float getEffectiveScale(Rectangle bounds) {
    float fitScale = getFitScale(bounds);
    // The zoom factor can only lower the scale below the fit; it never enlarges the image past the
    // area.
    return zoomFactor > 0 ? Math.min(zoomFactor, fitScale) : fitScale;
  }

  private Point getScaledSize(Rectangle bounds) {
    float scale = getEffectiveScale(bounds);
    return new Point(Math.max(1, (int) (bounds.width * scale)), Math.max(1, (int) (bounds.height * scale)));
  }

  private void paint(Event e) {
    Image reference = leftImage != null ? leftImage : rightImage;
    if (reference == null) {
      return;
    }
    Rectangle bounds = reference.getBounds();
    if (bounds.width == 0 || bounds.height == 0) {
      return;
    }
    // Calculate properties
    Rectangle area = getImageArea();
    if (area.width <= 0 || area.height <= 0) {
      return;
    }
    float fitScale = getEffectiveScale(bounds);
    Point scaledSize = getScaledSize(bounds);
    int aW = scaledSize.x;
    int aH = scaledSize.y;
    // Centres the scaled image; the GC is then translated to this corner so all drawing uses
    // image-local coordinates.
    int aX = area.x + (area.width - aW) / 2;
    int aY = area.y + (area.height - aH) / 2;
    int value = scale.getSelection();
    int maximum = scale.getMaximum();
    // Rounded wipe position in pixels: at width 400 and slider 500, (200000 + 500) / 1000 = 200.
    int pos = (aW * value + maximum / 2) / maximum;
    // Smooth interpolation, which also sends drawing through the caches, is used only when
    // shrinking; enlarged images are drawn without interpolation.
    int mode = (fitScale >= 1 ? SWT.NONE : SWT.HIGH);

    // The caches are only used for scaled-down images.
    if (fitScale >= 1f) {
      leftCache.clearCache();
      // The right cache is kept in blend mode with a non-opaque right image, because that path
      // draws from the cache at every scale.
      if (sameImages || !blending || rightOpaque) {
        rightCache.clearCache();
      }
    }

    // Perform drawing
    GC gc = e.gc;
    Transform transform = new Transform(gc.getDevice());
    try {
      transform.translate(aX, aY);
      gc.setTransform(transform);

      if (sameImages) {
        drawBoth(aW, aH, mode, bounds, gc);
      } else if (blending) {
        drawBoth(aW, aH, mode, bounds, gc);

        // A slider value of 0 draws the right image fully opaque and 1000 hides it; at 500 the
        // alpha is 255 - 127 = 128.
        gc.setAlpha(255 - value * 255 / maximum);
        if (rightOpaque) {
          drawImage(rightImage, rightCache, aW, aH, mode, bounds, gc);
        } else if (rightImage != null) {
          // A non-opaque right image comes from its cache, whose picture already has the backdrop
          // under it, so the blended layer covers the left image wherever it is drawn.
          gc.setInterpolation(SWT.NONE);
          gc.drawImage(rightCache.getScaledImage(rightImage, aW, aH, mode, bounds), 0, 0);
        }
      } else {
        // Draw split bar
        gc.setBackground(new Color(255, 0, 128));
        // The bar is clamped into the image width and extends 5 pixels into the margins above and
        // below.
        gc.fillRectangle(Math.clamp(pos, 0, aW - 1), -5, 1, aH + 10);

        // Draw backdrop and both halves
        ImageView.drawBackdrop(0, 0, aW, aH, gc);
        gc.setInterpolation(mode);
        if (leftImage != null) {
          // Clipping splits the area at pos: the left image fills the columns before it and the
          // right image the rest.
          gc.setClipping(0, 0, pos, aH);
          drawImage(leftImage, leftCache, aW, aH, mode, bounds, gc);
        }
        if (rightImage != null) {
          gc.setClipping(pos, 0, aW - pos, aH);
          drawImage(rightImage, rightCache, aW, aH, mode, bounds, gc);
        }
      }
    } finally {
      gc.setTransform(null);
      transform.dispose();
    }
  }

  private void drawBoth(int aW, int aH, int mode, Rectangle bounds, GC gc) {
    // The backdrop is skipped only when a left image comes from the cache, whose scaled picture
    // already includes one.
    if (leftImage == null || mode != SWT.HIGH) {
      ImageView.drawBackdrop(0, 0, aW, aH, gc);
    }
    drawImage(leftImage, leftCache, aW, aH, mode, bounds, gc);
  }

  private void drawImage(@Nullable Image image, ScaledImageCache cache, int aW, int aH, int mode, Rectangle bounds, GC gc) {
    if (image == null) {
      return;
    }
    // scaled-down images are drawn 1:1 from the pre-scaled cache
    if (mode == SWT.HIGH) {
      gc.setInterpolation(SWT.NONE);
      gc.drawImage(cache.getScaledImage(image, aW, aH, mode, bounds), 0, 0);
    } else {
      gc.setInterpolation(mode);
      gc.drawImage(image, 0, 0, bounds.width, bounds.height, 0, 0, aW, aH);
    }
  }
}
