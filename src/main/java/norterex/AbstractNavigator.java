/*
 * Base for actions that take a runnable from whichever of the source's three selections has focus
 * and pass it to the callback. execute checks the main, then the active, then the inactive
 * selection, and the first focused one decides. Subclasses map its index to an action. When
 * nothing has focus, or no action is found, nothing runs.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

abstract class AbstractNavigator extends Action2 {

  private final Consumer callback;

  final NavigationSource source;

  protected AbstractNavigator(NavigationSource source, Event2 gate, Consumer handler) {
    this.source = source;
    bindTo(gate);

    this.callback = Fallback.orDefault(handler, ChangeViewBase.DEFAULT_EXECUTOR);
  }

  @Override
  protected void execute() {
    final Runnable action;
    if (source.mainSelection.isFocused()) {
      final int eventType = source.mainSelection.getIndex();
      action = findAction(eventType);
    }
    else if (source.activeSelection.isFocused()) {
      final int index = source.activeSelection.getIndex();
      action = findActionFor(index, true);
    }
    else if (source.inactiveSelection.isFocused()) {
      final int index = source.inactiveSelection.getIndex();
      action = findActionFor(index, false);
    }
    else {
      return;
    }

    if (action != null) {
      callback.accept(action);
    }
  }

  protected abstract @Nullable Runnable findAction(int eventType);
  protected abstract @Nullable Runnable findActionFor(int index, boolean active);

}
