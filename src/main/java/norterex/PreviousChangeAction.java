/*
 * Counterpart of NextChangeAction: it clears left-to-right ordering, or turns horizontal layout
 * off, is checked when that setting holds, and does not need canSwap to be enabled.
 */
package norterex;

class PreviousChangeAction extends ViewAction {

  private final AbstractChangeView owner;

  PreviousChangeAction(AbstractChangeView owner, boolean enabled) {
    super(owner, enabled);

    this.owner = owner;
  }

  @Override
  protected void updateState() {
    final boolean canNavigate = owner.canNavigate();

    setEnabled(owner.canToggleLayout() || canNavigate);
    setChecked(canNavigate ? !owner.navigator.isLeftRight() : !owner.isHorizontalLayout());
  }

  @Override
  protected void perform() {
    final boolean canNavigate = owner.canNavigate();
    if (canNavigate) {
      owner.navigator.setLeftRight(false);
      owner.updateLayout();
    }
    else {
      owner.setHorizontalLayout(false);
    }
  }

}
