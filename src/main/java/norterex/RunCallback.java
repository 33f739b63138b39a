/*
 * Receives the outcome of preparing an agent run. For a prepared result, it checks with the
 * manager whether the conversation state and request are still current and hands the result to the
 * launcher together with that verdict. Only when it is still current does it complete the fork and
 * notify the listener. A text message is forwarded to the listener. Every callback completes the
 * shared future, and a CompletableFuture ignores completions after the first.
 */
package norterex;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;

/** Starts a prepared run of a conversation, or drops it when the conversation moved on while it was prepared. */
final class RunCallback implements AgentEventSink2 {
    private final @NotNull AgentManager manager;
    private final @NotNull ConversationState state;
    private final @NotNull RunRequest session;
    private final @NotNull BooleanSupplier current;
    private final @NotNull AgentLauncher launcher;
    private final @NotNull AgentEventSink listener;
    private final @NotNull CompletableFuture<Void> result;

    RunCallback(@NotNull AgentManager manager, @NotNull ConversationState state, @NotNull RunRequest session,
                @NotNull BooleanSupplier current, @NotNull AgentLauncher launcher, @NotNull AgentEventSink listener,
                @NotNull CompletableFuture<Void> result) {
        this.manager = manager;
        this.state = state;
        this.session = session;
        this.current = current;
        this.launcher = launcher;
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void onEvent(@NotNull AgentResult prepared) {
        // Checked once, so the launcher and completeFork act on the same verdict.
        boolean accepted = manager.isStillCurrent(state, session, current);
        // The launcher gets the prepared run even when it is not accepted, so the flag decides
        // what it does with it. The run callback passed here does nothing.
        launcher.execute(manager.context.getExecutor(), prepared, accepted, run -> { });
        if (accepted) {
            manager.completeFork(state, session, prepared, listener);
        }
        // Completed whether or not the run was accepted, so waiters are always released.
        result.complete(null);
    }

    @Override
    public void onText(@NotNull String text) {
        // The message reaches the listener before the future completes.
        listener.onMessage(text);
        result.complete(null);
    }

    @Override
    public void onComplete() {
        result.complete(null);
    }
}
