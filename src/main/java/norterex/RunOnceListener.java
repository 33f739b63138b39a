/*
 * Runs an action on the owner's executor once a run has left the running-process list; every event
 * retries the check.
 */
package norterex;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

final class RunOnceListener implements AgentEventListener {
  final AgentRun handle;
  final AtomicBoolean fired;
  final Runnable action;
  final AgentManager owner;

  RunOnceListener(AgentManager owner, AgentRun handle, AtomicBoolean fired, Runnable action) {
    this.owner = owner;
    this.handle = handle;
    this.fired = fired;
    this.action = action;
  }

  @Override
  public void onEvent(@NotNull AgentEvent2 ev) {
    fire();
  }

  final void fire() {
    if (owner.context.getRuns().getRunningProcesses().contains(handle)) {
      return;
    }
    // Only the first caller across listeners sharing this flag removes this listener and submits
    // the action.
    if (fired.compareAndSet(false, true)) {
      handle.removeListener(this);
      owner.context.getExecutor().execute(action);
    }
  }
}
