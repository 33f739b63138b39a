/*
 * Relays events from a menu listener to an ActionSink: any change in the action set resets the
 * sink, and each performed event is first converted into an action by the MenuContext and then
 * passed on.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class ForwardingListener extends AbstractListener {
  final ActionSink target;
  final MenuContext converter;

  ForwardingListener(MainMenuBuilder builder, ActionSink target, MenuContext converter) {
    this.target = target;
    this.converter = converter;
    super();
  }

  @Override
  protected void actionsChanged() {
    this.target.reset();
  }

  @Override
  protected void actionPerformed(@NotNull Event2 event) {
    this.target.perform(this.converter.getAction(event));
  }
}
