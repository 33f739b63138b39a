/*
 * Wraps one subscriber's consumer. It passes an update on only while the subscriber is active and
 * only when the update's version is newer than the last one delivered. So an update that was
 * already given at subscribe time and then dispatched again is dropped.
 */
package norterex;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

final class Subscriber2 {
  @NotNull
  private final Consumer consumer;
  private long lastVersion;
  boolean active;

  Subscriber2(@NotNull Consumer consumer) {
    this.lastVersion = -1L;
    this.active = true;
    this.consumer = consumer;
  }

  final void deliver(@NotNull ConversationListUpdate update) {
    if (this.active && update.getVersion() > this.lastVersion) {
      this.lastVersion = update.getVersion();
      this.consumer.accept(update.getConversations());
    }

  }
}
