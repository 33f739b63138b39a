/*
 * A banner pane that shows a fixed notice and a button while the repository model reports local
 * changes. updateState works out the flag from the model and requests a layout only when the flag
 * flips. refreshText then reports the banner as showing only if the flag is set and the pane is
 * available. initButton must run before computeSize or layoutBanner, because both use the button.
 */
package norterex;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

import com.miratra.norterex.ActionIds;

final class LocalChangesBanner extends AbstractPane {
  private StyledText statusText;
  private Button actionButton;
  private boolean hasLocalChanges;

  @Override
  protected void createContent(@NotNull Composite parent) {
    ControlThemes.setSkinClass("banner", parent);
    this.statusText = super.createText();
    ControlThemes.setSkinClass("inherit", this.statusText);
    this.statusText.setText("There are local changes.");
  }

  @Override
  protected boolean refreshText(boolean available) {
    return this.hasLocalChanges && available;
  }

  @Override
  protected Point computeSize() {
    Point textSize = AbstractPane.measure(this.statusText, true);
    Point buttonSize = super.computeButtonSize(this.actionButton);
    // Width is the sum of text and button, and height is the taller of the two. Example: text
    // 120×16 and button 80×24 give 200×24.
    return new Point(textSize.x + buttonSize.x, Math.max(textSize.y, buttonSize.y));
  }

  @Override
  protected void layoutBanner() {
    this.actionButton.setVisible(true);
    super.layoutButton(this.actionButton);
    AbstractPane.arrange(this.statusText, true);
  }

  public void initButton(MenuContext keymap) {
    this.actionButton = super.createButton(keymap.getAction(ActionIds.stdSetModeWt));
  }

  public void updateState(@NotNull RepoModel model) {
    boolean localChanges = false;
    // Without repository info or refs the flag stays false, so the banner hides.
    if (model.getRepoInfo() != null) {
      BranchRef branchRef = model.getRefs();
      if (branchRef != null && branchRef.hasLocalChanges()) {
        localChanges = true;
      }
    }

    if (localChanges != this.hasLocalChanges) {
      this.hasLocalChanges = localChanges;
      this.requestLayout();
    }
  }
}
