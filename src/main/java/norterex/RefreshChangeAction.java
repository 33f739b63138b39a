/*
 * Action that shows the view's current object again with its scroll position preserved, and does
 * nothing when no object is current.
 */
package norterex;

class RefreshChangeAction extends Action2 {
  private final AbstractChangeView ref;

  RefreshChangeAction(AbstractChangeView ref) {
    this.ref = ref;
  }

  @Override
  protected void execute() {
    if (ref.getCurrentObject() != null) {
      ref.showObject(ref.getCurrentObject(), ScrollMode.PRESERVE);
    }
  }

}
