/*
 * AgentDetectorHost extends this interface, and auto-detection uses getDisplayName for the
 * detected-agent notice.
 */
package norterex;

import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;

/** Provides an agent's display texts and creates its sessions. */
public interface AgentSessionOperations {
    @NotNull String getDisplayName(@NotNull Identified agent);

    @NotNull String getDescription(@NotNull Identified agent);

    @NotNull SpeechInputHandler startSession(
        @NotNull Identified agent,
        @NotNull AgentConfig2 config,
        @NotNull Executor executor,
        @NotNull ErrorReporter errorReporter);

    /**
     * Unlike startSession, this takes no executor or error reporter, only a Runnable, and it
     * returns an AgentDeletePanel.
     */
    @NotNull AgentDeletePanel startSessionAsync(
        @NotNull Identified agent,
        @NotNull AgentConfig2 config,
        @NotNull Runnable action);
}
