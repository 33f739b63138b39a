/*
 * Finds agents that the session store reports as due for auto-detection, resolves each one's
 * storage path on a background executor, and shows one notice per found agent back on the UI
 * thread. detectAll starts on the UI-async queue and hands the id list to the executor.
 * probeAgents asserts it is off the UI thread and posts one UI task per agent that has a path.
 * notifyDetected asserts the UI thread, shows an AgentDetectedNotice and records a presence
 * action. The store is queried twice: once to pick the ids, and again with a fresh timestamp after
 * each path lookup.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Detects installed agents in the background and shows a notification that offers
 * to configure them.
 */
public final class AgentAutoDetector {
    private static final Logger log = LoggerFactory.getLogger("norterex.ai.agent.autoDetection");

    /**
     * Action keys that AgentDetectedNotice registers in populateOptions and matches in onAction.
     */
    static final String configureAction = Notification.actionKey("configure");
    static final String ignoreAction = Notification.actionKey("ignore");

    public static void detectAll(
        @NotNull AgentSessionStore store,
        @NotNull AgentDetectorHost host,
        @NotNull Notifier notifier,
        @NotNull ActionList2 actions,
        @NotNull Executor executor,
        @NotNull Consumer<? super Identified> cancellation) {
        Cleanup.asyncExec(() -> {
            var ids = store.findAutoDetected(System.currentTimeMillis());
            // An empty result ends here without touching the executor.
            if (ids.isEmpty()) {
                return;
            }
            executor.execute(() -> probeAgents(store, host, notifier, actions, ids, cancellation));
        });
    }

    private static void probeAgents(
        @NotNull AgentSessionStore store,
        @NotNull AgentDetectorHost host,
        @NotNull Notifier notifier,
        @NotNull ActionList2 actions,
        @NotNull List<? extends Identified> ids,
        @NotNull Consumer<? super Identified> cancellation) {
        Cleanup.assertNotUiThread();
        for (var agent : ids) {
            final Path path;
            try {
                path = host.getStoragePath(agent);
            } catch (IOException ex) {
                log.debug("Failed to auto-detect Agent " + agent.getId(), ex);
                // A failed lookup is logged and skipped, but an interrupted thread stops probing
                // the remaining agents.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                continue;
            }
            // A null path skips the agent without a log entry or a notice.
            if (path == null) {
                continue;
            }
            Cleanup.asyncExec(() -> {
                if (store.isDetectable(agent, System.currentTimeMillis())) {
                    notifyDetected(
                        store, agent, host.getDisplayName(agent), path, notifier, actions, cancellation);
                }
            });
        }
    }

    private static void notifyDetected(
        @NotNull AgentSessionStore store,
        @NotNull Identified agent,
        @NotNull String name,
        @NotNull Path path,
        @NotNull Notifier notifier,
        @NotNull ActionList2 actions,
        @NotNull Consumer<? super Identified> cancellation) {
        Cleanup.assertEdt();
        new AgentDetectedNotice(
            "agentDetected", "agent.detected-" + agent.getId(),
            null, name + " detected.", Severity.INFO, null, true,
            notifier, name, path, cancellation, agent, store)
            .show();
        actions.record("agent." + agent.getId() + ".present");
    }
}
