/*
 * A cancel token that reports cancelled once its refresher is closed, and ignores busy-state
 * changes.
 */
package norterex;

class RefreshContext2 implements CancelToken {
  final ConversationRefresher owner;

  RefreshContext2(ConversationRefresher owner) {
    this.owner = owner;
  }

  @Override
  public boolean isCancelled() {
    return this.owner.cancelled.get();
  }

  @Override
  public void setBusy(boolean cancelled) {
  }
}
