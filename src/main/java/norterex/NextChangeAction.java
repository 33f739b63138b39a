/*
 * Checkable action that sets left-to-right ordering in the navigator when it is the content
 * control, and otherwise turns horizontal layout on. It is enabled when the layout can toggle or
 * the navigator can swap.
 */
package norterex;

class NextChangeAction extends ViewAction {

  private final AbstractChangeView owner;

  NextChangeAction(AbstractChangeView owner, boolean enabled) {
    super(owner, enabled);

    this.owner = owner;
  }

  @Override
  protected void updateState() {
    final boolean canNavigate = this.owner.canNavigate();

    setEnabled(owner.canToggleLayout() || canNavigate && owner.navigator.canSwap());
    setChecked(canNavigate ? owner.navigator.isLeftRight() : owner.isHorizontalLayout());
  }

  @Override
  protected void perform() {
    final boolean canNavigate = owner.canNavigate();
    if (canNavigate) {
      owner.navigator.setLeftRight(true);
      owner.updateLayout();
    }
    else {
      owner.setHorizontalLayout(true);
    }
  }

}
