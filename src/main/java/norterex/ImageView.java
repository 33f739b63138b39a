/*
 * Shows one SWT image on a scrollable canvas, magnified by a power of two, over a checkerboard
 * that reveals its transparent pixels. setImage and setZoom change the state, then call
 * updateScrollBars and redraw. The Paint listener reads the scroll bar selections back through
 * computeOffset to place the image, so the bars carry the view position between calls. Their
 * previous maximum lets a zoom change keep the point under the mouse in place. The view owns the
 * Image and disposes it when it is replaced or when the canvas is disposed.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;
import com.miratra.q.core.prop.BooleanProp;

import java.util.function.IntConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ScrollBar;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImageView {
    /**
     * Both preferences are read on every use, so a changed grid size or reset option applies at
     * the next paint or setImage.
     */
    private static final PropDescBase checkerBoardSize = new CheckerBoardSizeProp();
    private static final BooleanProp resetZoomOption = new ResetZoomProp();

    private static final Logger log = LoggerFactory.getLogger("imageviewer");

    private final Composite canvas;
    /**
     * Created from imageSource and owned here; it is disposed when replaced or when the canvas is
     * disposed, and it is null whenever imageSource is null.
     */
    @Nullable private Image image;
    @Nullable private LoadedImage imageSource;
    /**
     * Zoom step from 0 to 5; the image is magnified by 2 to this power, subject to the cap in
     * scaledSize.
     */
    private int zoom;
    /** The vertical scroll position last set or shown, which the image diff keeps the same on both sides. */
    private int scrollOffset;

    static int getCheckerBoardSize() {
        return checkerBoardSize.getValue();
    }

    /**
     * A fresh tile and pattern are built on every call and disposed in finally. The pattern is
     * detached from the GC first, so the caller's GC is not left holding a disposed pattern.
     */
    static void fillCheckerBoard(int x, int y, int width, int height, GC gc) {
        Image checkerBoardImg = createCheckerBoardImage(getCheckerBoardSize(), gc.getDevice());
        Pattern pattern = new Pattern(gc.getDevice(), checkerBoardImg);
        try {
            gc.setBackgroundPattern(pattern);
            gc.fillRectangle(x, y, width, height);
        } finally {
            gc.setBackgroundPattern(null);
            pattern.dispose();
            checkerBoardImg.dispose();
        }
    }

    /** The image diff's name for the checkerboard: the backdrop of transparent pixels. */
    static void drawBackdrop(int x, int y, int width, int height, GC gc) {
        fillCheckerBoard(x, y, width, height, gc);
    }

    /** Changes when the backdrop is drawn differently (its grid size), so images drawn over it are drawn again. */
    static int getBackdropVersion() {
        return getCheckerBoardSize();
    }

    public ImageView(Composite parent) {
        canvas = new Composite(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.NO_FOCUS | SWT.DOUBLE_BUFFERED);
        canvas.getHorizontalBar().addListener(SWT.Selection, e -> canvas.redraw());
        canvas.getVerticalBar().addListener(SWT.Selection, e -> canvas.redraw());
        updateScrollBars();
        canvas.addListener(SWT.Dispose, e -> {
            if (image != null) {
                image.dispose();
                image = null;
                imageSource = null;
            }
        });
        canvas.addListener(SWT.Paint, this::paint);
        canvas.addListener(SWT.Resize, e -> updateScrollBars());
    }

    public void setImage(@Nullable LoadedImage imageSource, boolean allowZoomReset) {
        if (canvas.isDisposed()) {
            return;
        }
        // There is nothing shown and nothing to show, so the method returns and zoom and scroll
        // state stay untouched.
        if (imageSource == null && image == null) {
            return;
        }
        // The same source is not loaded again, which also keeps the zoom from being reset.
        if (imageSource != null && image != null && imageSource.equals(this.imageSource)) {
            return;
        }
        // The old image is disposed before the new one is created, so at most one Image is held.
        if (image != null) {
            image.dispose();
            image = null;
            this.imageSource = null;
        }
        if (imageSource != null) {
            try {
                image = imageSource.createImage(canvas.getDisplay());
                this.imageSource = imageSource;
            } catch (SWTException ex) {
                // SWTException means the image was not loadable in SWT.
                log.error("Error loading image data", ex);
                image = null;
                this.imageSource = null;
            }
        }
        // A reset needs both the caller's permission and the preference; otherwise the current
        // zoom carries over to the new image.
        if (allowZoomReset && resetZoomOption.getValue()) {
            zoom = 0;
        }
        updateScrollBars();
        canvas.redraw();
    }

    /**
     * Each wheel notch with exactly MOD1 held reports a step of +1 or -1 to the listener. This
     * method never changes the zoom itself, so the view changes only if the listener calls
     * setZoom.
     */
    public void addZoomListener(IntConsumer zoomListener) {
        canvas.addListener(SWT.MouseWheel, e -> {
            if ((e.stateMask & SWT.MODIFIER_MASK) == SWT.MOD1) {
                zoomListener.accept(e.count > 0 ? 1 : -1);
            }
        });
    }

    public int getOffset() {
        return scrollOffset;
    }

    public void setOffset(int offset) {
        ScrollBar vBar = canvas.getVerticalBar();
        vBar.setSelection(offset);
        scrollOffset = vBar.getSelection();
        canvas.redraw();
    }

    /**
     * A scroll of the canvas is not applied here but reported to the listener as the change of the vertical
     * position, which then sets the offset of this view and of the view beside it.
     */
    public void setScrollListener(IntConsumer scrollListener) {
        ScrollBar vBar = canvas.getVerticalBar();
        vBar.addListener(SWT.Selection, e -> {
            int delta = vBar.getSelection() - scrollOffset;
            if (delta != 0) {
                vBar.setSelection(scrollOffset);
                scrollListener.accept(delta);
            }
        });
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * Requests outside 0..5 are clamped, so wheel steps past either end change nothing. An
     * unchanged value skips the scroll bar update and the redraw.
     */
    public void setZoom(int newValue) {
        newValue = Math.clamp(newValue, 0, 5);
        if (newValue == zoom) {
            return;
        }
        zoom = newValue;
        updateScrollBars();
        canvas.redraw();
    }

    /**
     * Updates the scroll bars to the scaled image size, keeping the point under the mouse
     * (or the client area center) at its relative position.
     */
    private void updateScrollBars() {
        ScrollBar hBar = canvas.getHorizontalBar();
        ScrollBar vBar = canvas.getVerticalBar();
        if (image == null) {
            hBar.setValues(0, 0, 1, 1, 1, 1);
            vBar.setValues(0, 0, 1, 1, 1, 1);
            scrollOffset = 0;
            return;
        }
        Rectangle imgBounds = image.getBounds();
        // An image with an empty side has nothing to scroll, and if both sides are zero scaledSize
        // would divide by zero. The bars are left as they were.
        if (imgBounds.width == 0 || imgBounds.height == 0) {
            return;
        }
        Point scaledSize = scaledSize(imgBounds);
        Rectangle clientArea = canvas.getClientArea();
        // Arrow steps are an eighth of the smaller client side and page steps are half of it, each
        // at least 1. For example, a 400x240 area gives 30 and 120.
        int smallCanvasDimension = Math.min(clientArea.width, clientArea.height);
        int scrollBarIncrement = Math.max(1, smallCanvasDimension / 8);
        int scrollBarPageIncrement = Math.max(1, smallCanvasDimension / 2);
        Point mouseLoc = canvas.toControl(canvas.getDisplay().getCursorLocation());
        if (!clientArea.contains(mouseLoc)) {
            mouseLoc.x = clientArea.width / 2;
            mouseLoc.y = clientArea.height / 2;
        }

        updateScrollBar(hBar, mouseLoc.x, clientArea.width, scaledSize.x, scrollBarIncrement, scrollBarPageIncrement);
        updateScrollBar(vBar, mouseLoc.y, clientArea.height, scaledSize.y, scrollBarIncrement, scrollBarPageIncrement);
        scrollOffset = vBar.getSelection();
    }

    private void updateScrollBar(ScrollBar sb, int canvasMouseLoc, int clientWidth, int scaledImageWidth, int scrollBarIncrement, int pageIncrement) {
        sb.setValues(computeScrollValue(canvasMouseLoc, clientWidth, scaledImageWidth, sb), 0, scaledImageWidth, clientWidth, scrollBarIncrement, pageIncrement);
    }

    /**
     * The bar's current maximum is still the scaled size from the previous update. The anchor's
     * relative position in that size is mapped onto the new size. Example: maximum 1000, selection
     * 200 and mouse at 100 give 0.3; a new size of 2000 then gives 0.3*2000-100 = 500, keeping the
     * same image point under the mouse.
     */
    private int computeScrollValue(int canvasMouseLoc, int clientWidth, int scaledImageWidth, ScrollBar sb) {
        int currentValue = sb.getSelection();
        int maxValue = sb.getMaximum();
        if (maxValue == 0) {
            // Scaled image has no size.
            return 0;
        }
        int centerOffset = 0;
        if (maxValue < clientWidth) {
            // Scroll thumb is smaller than the track, so we ignore that.
            // The maximum is the value where the scroll thumb hits the bottom, varying between 0 and clientSize - scaledImageSize.
            // If we pretend that the scroll thumb is as large as the track, the maximum ranges from scaledImageSize / 2 to clientSize - scaledImageSize / 2.
            centerOffset = (clientWidth - maxValue) / 2;
        }

        // Compute the relative position of the scroll handle center.
        double scrollPos = (currentValue - centerOffset + canvasMouseLoc) / (double) maxValue;
        // If scrollPos is outside the range [0, 1], the image is smaller than the viewport. In this case we set scrollPos to 0.5, so that image draws centered
        if (scrollPos < 0 || scrollPos > 1) {
            // Example: maximum 300 in a 400-wide client gives an offset of 50, and with selection
            // 0 and the mouse at 380 the position is 330/300, so it falls back to 0.5.
            scrollPos = 0.5;
        }
        // Compute new scroll value that keeps the relative position at canvasMouseLoc.
        return (int) (scrollPos * scaledImageWidth - canvasMouseLoc);
    }

    private void paint(Event event) {
        if (image == null) {
            return;
        }
        Rectangle initialImageBounds = image.getBounds();
        if (initialImageBounds.width == 0 || initialImageBounds.height == 0) {
            return;
        }
        Point scaledSize = scaledSize(initialImageBounds);
        Rectangle clientArea = canvas.getClientArea();
        // x and y are the content coordinates of the client's top-left corner, so the image is
        // drawn at (-x, -y). A negative offset from centring moves the image right and down.
        int x = computeOffset(canvas.getHorizontalBar(), clientArea.width, scaledSize.x);
        int y = computeOffset(canvas.getVerticalBar(), clientArea.height, scaledSize.y);
        GC gc = event.gc;
        fillCheckerBoard(-x, -y, scaledSize.x, scaledSize.y, gc);
        gc.setInterpolation(SWT.NONE);
        gc.drawImage(image, 0, 0, initialImageBounds.width, initialImageBounds.height, -x, -y, scaledSize.x, scaledSize.y);
    }

    private Point scaledSize(Rectangle initialImageBounds) {
        // The factor is 2 to the power of zoom, capped so the larger side stays within 16383
        // pixels. Example: a 1000x500 image at zoom 5 wants 32, the cap is 16383/1000 = 16, and
        // the result is 16000x8000.
        int maxICEImageSize = 16383;
        int maxImageFactorForScaledSize = maxICEImageSize / Math.max(initialImageBounds.width, initialImageBounds.height);
        int imageFactor = Math.min(1 << zoom, maxImageFactorForScaledSize);
        int x = initialImageBounds.width * imageFactor;
        int y = initialImageBounds.height * imageFactor;
        return new Point(x, y);
    }

    private int computeOffset(ScrollBar sb, int clientSize, int scaledImageSize) {
        // Example: a 200-pixel image in a 500-pixel client gives (200-500)/2 = -150, so paint
        // draws it centred at x = 150.
        if (scaledImageSize <= clientSize) {
            // Image is smaller than the client area, so it should be displayed centered.
            return (scaledImageSize - clientSize) / 2;
        }
        // Image is larger than the client area, so offset the image according to the scroll bar.
        return sb.getSelection();
    }

    /**
     * Creates an opaque checkerboard style image with the provided grid size, in pixels.
     */
    @NotNull
    private static Image createCheckerBoardImage(int gridSize, Device dev) {
        // The tile is two grid cells square. Its top-left and bottom-right cells are filled with a
        // 0.2 blend of the GC's default background and foreground, which forms the checker when
        // the tile repeats as a pattern.
        Image image = new Image(dev, 2 * gridSize, 2 * gridSize);
        GC gc = new GC(image);
        try {
            Color mixed = ColorUtil.blend(gc.getBackground(), gc.getForeground(), 0.2);
            gc.setBackground(mixed);
            gc.fillRectangle(0, 0, gridSize, gridSize);
            gc.fillRectangle(gridSize, gridSize, gridSize, gridSize);
        } finally {
            gc.dispose();
        }
        return image;
    }
}
