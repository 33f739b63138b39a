/*
 * Navigator that, for the main selection, asks the source for a row action, and for the active
 * selection tries the primary action before the secondary one; the inactive selection yields
 * nothing.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

class CombinedNavigator extends AbstractNavigator {

  private final NavigationSource owner;

  CombinedNavigator(NavigationSource owner, Event2 gate, Consumer handler) {
    super(owner, gate, handler);

    this.owner = owner;
  }

  @Override
  protected @Nullable Runnable findAction(int eventType) {
    return owner.findRowAction(eventType, true, false);
  }

  @Override
  protected @Nullable Runnable findActionFor(int index, boolean active) {
    if (!active) {
      return null;
    }

    Runnable action = owner.findPrimaryAction(index, true);
    if (action == null) {
      action = owner.findSecondaryAction(index, true);
    }
    return action;
  }

}
