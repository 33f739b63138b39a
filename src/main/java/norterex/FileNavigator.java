/*
 * Navigator that runs the source's first action, with argument true, when the main selection has
 * focus, and its last action, with false, only for the inactive selection.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

class FileNavigator extends AbstractNavigator {
  private final NavigationSource owner;

  FileNavigator(NavigationSource owner, Event2 gate, Consumer handler) {
    super(owner, gate, handler);

    this.owner = owner;
  }

  @Override
  protected @Nullable Runnable findAction(int eventType) {
    return owner.findFirstAction(true);
  }

  @Override
  protected @Nullable Runnable findActionFor(int index, boolean active) {
    return active
      ? null
      : owner.findLastAction(false);
  }

}
