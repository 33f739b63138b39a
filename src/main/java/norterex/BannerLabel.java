/*
 * Shows an optional text in one label on a parent skinned as "banner", and keeps a value beside
 * it. setContent stores the pair and requests layout only on a change; refreshText then copies the
 * text into the label, and size and layout follow the label.
 */
package norterex;

import java.util.Objects;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BannerLabel extends AbstractPane {
  private Label label;
  private @Nullable String text;
  private @Nullable Object value;

  @Override
  protected void createContent(@NotNull Composite parent) {
    ControlThemes.setSkinClass("banner", parent);
    this.label = WidgetSetup.createLabel(parent);
  }

  @Override
  protected boolean refreshText(boolean available) {
    // With no text set, the label keeps its old text and false is returned.
    if (text == null) {
      return false;
    }
    label.setText(text);
    return true;
  }

  @Override
  protected Point computeSize() {
    Point labelSize = measure(label, true);
    return new Point(labelSize.x, labelSize.y);
  }

  @Override
  protected void layoutBanner() {
    arrange(label, true);
  }

  public void setContent(@Nullable String text, @Nullable Object value) {
    // Text and value are both compared, so setting an equal pair requests no layout.
    if (Objects.equals(this.text, text) && Objects.equals(this.value, value)) {
      return;
    }
    this.text = text;
    this.value = value;
    requestLayout();
  }

  public boolean hasText() {
    return text != null;
  }

  public @Nullable Object getValue() {
    return value;
  }
}
