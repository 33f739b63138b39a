/*
 * Looks for a Claude executable off the UI thread and hands the outcome to the settings panel
 * through asyncExec. detect collects candidates from the PATH directories first and then from
 * common install locations, and takes the first one the user agrees to probe that also runs with
 * --version. A found path comes with argument templates whose placeholders stand for agent
 * settings; no path gives a not-found result carrying its messages instead. An IOException is
 * passed to the integration's failure report.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Detects the Claude executable for the settings panel, asking before each candidate is probed with {@code --version}. */
final class StartDetectTask implements QueuedTask {
    /** The stream-json mode ClaudeQuery drives, with the run's model and effort; a resumed run continues the conversation's Claude session. */
    private static final String NEW_ARGUMENTS = "-p --input-format stream-json --output-format stream-json --verbose --model "
                                                + JsonUtils.placeholder(AgentSettingKeys.modelKey) + " --effort " + JsonUtils.placeholder(AgentSettingKeys.reasoningEffortKey);
    /**
     * Resumed runs reuse the new-run arguments, so model and effort stay the same; they only add
     * the session id to resume.
     */
    private static final String RESUME_ARGUMENTS = NEW_ARGUMENTS + " --resume " + JsonUtils.placeholder(AgentSettingKeys.sessionIdKey);

    private final @NotNull ClaudeCliIntegration integration;

    StartDetectTask(@NotNull ClaudeCliIntegration integration) {
        this.integration = integration;
    }

    @Override
    public String getName() {
        return "Auto-detect " + integration.agentName();
    }

    @Override
    public void run(@NotNull CancelToken token) {
        try {
            DetectResult result = detect(token);
            Cleanup.asyncExec(() -> {
                // The update runs later on the UI thread, so cancellation and a disposed button
                // are checked at that point, not when detection ends.
                if (!token.isCancelled() && !integration.autoConfigureButton.isDisposed()) {
                    integration.applyDetectedConfig(result);
                }
            });
        } catch (IOException e) {
            Cleanup.asyncExec(() -> integration.reportDetectFailure(e));
        }
    }

    private @NotNull DetectResult detect(@NotNull CancelToken token) throws IOException {
        ToolPathFinder finder = new ToolPathFinder(System.getenv(), ToolPathFinder.currentPlatform(), null);
        List<Path> candidates = new ArrayList<>();
        candidates.addAll(finder.findInPathDirs("claude"));
        candidates.addAll(finder.findInCommonLocations("claude"));
        List<String> probe = List.of("--version");
        // Because of the &&, a candidate the user declines is never executed; since PATH entries
        // come first, a copy found on PATH wins over one found in a common location.
        Path path = ToolPathFinder.findFirstValid(candidates, candidate ->
            ProbeConfirmation.shouldProbe(integration.agentName(), candidate, probe, integration.owner, integration.autoConfigureButton, token)
                && ToolPathFinder.canRun(candidate, probe));
        if (path == null) {
            return new DetectResult(null, null, null, null, SandboxMode.WRITE_RESTRICTED_NO_NETWORK, "sgAiClaudeAutoDetectNotFound",
                                    "Could not find a Claude Code executable.", "NorteRex did not change the Claude configuration.");
        }
        return new DetectResult(path, NEW_ARGUMENTS, RESUME_ARGUMENTS, "", SandboxMode.WRITE_RESTRICTED_NO_NETWORK, null, null, null);
    }
}
