/*
 * Hosts an image comparison that switches between two views inside a LayoutHost. One view is a
 * pair of ImageView panels side by side, one pixel apart; the other is an ImageDiffPanel. setInput
 * stores the input and works out whether the two images can be overlaid, and apply shows one view
 * while clearing the images of the other. The side-by-side panels share a scroll offset, and the
 * choice of view is kept in the "imageDiff.leftRight" setting.
 */
package norterex;

import java.util.function.IntConsumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ImageDiffContainer {

  private final ConfigStore settings;
  private final Composite root;
  private final LayoutHost toolbar;
  private final Composite panelHolder;
  private final ImageView leftPanel;
  private final ImageView rightPanel;
  private final ImageDiffPanel diffPanel;

  private @Nullable ImageDiffInput input;
  /**
   * True when at least one image is present and, if both are, their widths and heights match; only
   * then may the ImageDiffPanel be shown.
   */
  private boolean sizesMatch;

  public ImageDiffContainer(@NotNull ConfigStore settings, @NotNull Composite container) {
    this.settings = settings;

    this.root = new Composite(container, SWT.NO_FOCUS);
    this.toolbar = new LayoutHost(root);

    root.setLayout(new FillLayout());

    // add default panel to hold the two halves
    this.panelHolder = new Composite(toolbar, SWT.NO_FOCUS | SWT.NO_BACKGROUND);
    panelHolder.setBackgroundMode(SWT.INHERIT_FORCE);
    FillLayout layout = new FillLayout();
    layout.spacing = 1;
    panelHolder.setLayout(layout);

    this.leftPanel = new ImageView(panelHolder);
    this.rightPanel = new ImageView(panelHolder);

    // Fills the one-pixel gap left by the layout spacing with the theme background, at an x equal
    // to the first panel's width.
    panelHolder.addListener(SWT.Paint, e -> {
      Point size = panelHolder.getChildren()[0].getSize();
      e.gc.setBackground(ThemeColors.backgroundOf((Control) panelHolder));
      e.gc.fillRectangle(size.x, 0, 1, size.y);
    });

    // A scroll delta from either panel is added to the left offset and set on both, so the two
    // stay aligned.
    IntConsumer sync = delta -> {
      int offset = leftPanel.getOffset() + delta;
      leftPanel.setOffset(offset);
      rightPanel.setOffset(offset);
    };
    leftPanel.setScrollListener(sync);
    rightPanel.setScrollListener(sync);

    // add wipe panel to show left-right shifted comparison
    this.diffPanel = new ImageDiffPanel(settings, toolbar);
  }

  public Control getControl() {
    return root;
  }

  public boolean canSwap() {
    return sizesMatch;
  }

  public boolean isLeftRight() {
    return toolbar.getActiveControl() == diffPanel.getControl();
  }

  public void setLeftRight(boolean leftRight) {
    Check.require(!leftRight || sizesMatch);
    // The setting is stored inverted: true means side by side, so its default of false selects the
    // ImageDiffPanel whenever the sizes match.
    settings.setBoolean("imageDiff.leftRight", !leftRight);
    if (isLeftRight() != leftRight) {
      apply(Check.require(input), leftRight, false);
    }
  }

  public void setInput(@NotNull ImageDiffInput input) {
    // The first input or a different key counts as a new file and is passed to the views as their
    // reset flag; the same key keeps their state.
    boolean resetFile = this.input == null || !input.key.equals(this.input.key);
    this.input = input;
    this.sizesMatch = (input.left != null || input.right != null)
      && (input.left == null || input.right == null || input.left.getWidth() == input.right.getWidth() && input.left.getHeight() == input.right.getHeight());
    apply(input, sizesMatch && !settings.getBoolean("imageDiff.leftRight", false), resetFile);
  }

  public void clear() {
    this.input = null;
    this.sizesMatch = false;
    if (root.isDisposed()) {
      return;
    }
    leftPanel.setImage(null, true);
    rightPanel.setImage(null, true);
    leftPanel.setOffset(0);
    rightPanel.setOffset(0);
    diffPanel.refresh(true);
  }

  /**
   * Shows exactly one view; the hidden side-by-side panels get null images, and the diff panel's
   * refresh frees its images.
   */
  private void apply(@NotNull ImageDiffInput input, boolean leftRight, boolean resetFile) {
    if (!leftRight) {
      diffPanel.refresh(resetFile);
      leftPanel.setImage(input.left, resetFile);
      rightPanel.setImage(input.right, resetFile);
      toolbar.show(panelHolder);
    } else {
      leftPanel.setImage(null, false);
      rightPanel.setImage(null, false);
      diffPanel.setImages(input.left, input.right, resetFile);
      toolbar.show(diffPanel.getControl());
    }
  }
}
