/*
 * Navigator that runs the source's first action, with argument false, for the main selection, and
 * its last action, with true, only for the active selection.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

class HunkNavigator extends AbstractNavigator {

  private final NavigationSource owner;

  HunkNavigator(NavigationSource owner, Event2 gate, Consumer handler) {
    super(owner, gate, handler);

    this.owner = owner;
  }

  @Override
  protected @Nullable Runnable findAction(int eventType) {
    return owner.findFirstAction(false);
  }

  @Override
  protected @Nullable Runnable findActionFor(int index, boolean active) {
    return active
      ? owner.findLastAction(true)
      : null;
  }

}
