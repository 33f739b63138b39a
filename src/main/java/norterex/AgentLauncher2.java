/*
 * Assembles what is needed to start an external agent process: the command line, the working
 * directory and the environment, plus a cleanup launch and a tool provider for a run. Each entry
 * point picks an argument template from AgentConfig2 for a new run, a resumed run or a cleanup
 * run. buildCommandLine expands that template into the executable followed by parsed arguments,
 * using placeholder values from buildEnvironmentMap. The environment comes separately from
 * AgentFileStore.loadMetadata, which is fed an AgentOptions. Paths placed in variables are turned
 * into strings by a mapper the caller supplies, usually agentFileStore::describePath, and no state
 * is kept between calls.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentLauncher2 {
    /**
     * Wraps the arguments into an AgentRequest through newRunSpec, which forwards them by position
     * and adds the config directory. It then hands that request, the config type and the connector
     * to the file store, and the ToolProvider comes entirely from parseEntries. No template is
     * checked or expanded here.
     */
    @NotNull
    public static ToolProvider createRun(@NotNull AgentConfig2 config2,
                                         @NotNull AgentFileStore agentFileStore,
                                         @NotNull AgentConnector connector,
                                         @NotNull Path agentRepoPath,
                                         @Nullable Path commonRoot,
                                         @NotNull String workingDirPath,
                                         @NotNull EditRequest editRequest,
                                         @NotNull AgentRequest2 agentRequest,
                                         boolean continueSession,
                                         @NotNull RunMode mode,
                                         @Nullable String environmentId,
                                         @Nullable String sessionId) throws IOException, ParseException {
        final AgentRequest request = newRunSpec(
                config2,
                agentRepoPath,
                commonRoot,
                workingDirPath,
                editRequest,
                agentRequest,
                continueSession,
                mode,
                environmentId,
                sessionId
        );
        return agentFileStore.parseEntries(
                config2.getType(),
                request,
                connector
        );
    }

    /**
     * Builds the cleanup launch, or returns null when the cleanup template is blank, so callers
     * must treat null as nothing to run. If neither candidate working directory exists, the
     * command is still built relative to agentRepoPath, but the result carries a null working
     * directory.
     */
    @Nullable
    public static LaunchResult prepareLaunch(@NotNull AgentConfig2 config2,
                                             @NotNull AgentFileStore agentFileStore,
                                             @NotNull Path agentRepoPath,
                                             @Nullable Path agentStorageDir,
                                             @NotNull Path outputPath,
                                             @Nullable String environmentId,
                                             @NotNull String repositoryRootPath,
                                             @NotNull String sessionId) throws IOException, ParseException {
        final String template = config2.getCleanupArguments();
        if (template.isBlank()) {
            return null;
        }
        final Path workingDir = findWorkingDirectory(agentRepoPath, agentStorageDir);
        final Path commandDir = workingDir != null ? workingDir : agentRepoPath;
        // The all-null EditRequest makes buildEnvironmentMap take model, reasoning effort and
        // service tier from the default preset. Because outputPath fills the last slot, an agent
        // config directory placeholder resolves to outputPath instead of a directory from
        // AgentPaths.ensureWorktree.
        final List<String> command = buildCommandLine(
                config2,
                commandDir,
                agentStorageDir,
                template,
                new EditRequest(null, null, null, null),
                environmentId,
                repositoryRootPath,
                sessionId,
                agentFileStore::describePath,
                outputPath
        );
        // The final AgentOptions argument maps every path and id to outputPath, which keeps the
        // environment consistent with the fixed directory used for the command line. The
        // environment starts from this process's environment variables.
        final Map<String, String> environment = agentFileStore.loadMetadata(
                config2.getType(),
                new AgentOptions(
                        config2.getExecutable(),
                        System.getenv(),
                        commandDir,
                        template,
                        agentStorageDir,
                        repositoryRootPath,
                        (path, id) -> outputPath
                )
        );
        // Both text fields are empty strings because a cleanup launch carries no prompt.
        return new LaunchResult(
                command,
                workingDir,
                "",
                "",
                environment
        );
    }

    /**
     * Public entry to argument expansion for a request that is already built, rendering paths with
     * the file store's describePath. It throws IOException when no executable is configured, or
     * when the template needs an agent config directory that cannot be resolved.
     */
    @NotNull
    public static List<String> buildArguments(@NotNull AgentRequest editRequest,
                                              @NotNull String template,
                                              @NotNull AgentFileStore agentFileStore) throws IOException,
            ParseException {
        return resolveArguments(editRequest,
                                template,
                                agentFileStore::describePath
        );
    }

    /**
     * Builds the launch for a new or resumed run from a prepared request. The switch expressions
     * have no default, so adding a RunMode constant will not compile until both switches handle
     * it. A blank template for the chosen mode fails with IOException before anything else runs,
     * and the request label fills both text fields of the result.
     */
    @NotNull
    static LaunchResult prepareFromSpec(@NotNull AgentFileStore fileStore,
                                        @NotNull AgentRequest request) throws IOException, ParseException {
        final AgentConfig2 config = request.getConfig();
        final RunMode mode = request.getMode();
        final String template = switch (mode) {
            case NEW -> config.getNewArguments();
            case RESUME -> config.getResumeArguments();
        };
        if (template.isBlank()) {
            final String message = switch (mode) {
                case NEW -> "Agent arguments for new runs are not configured.";
                case RESUME -> "Agent resume arguments are not configured.";
            };
            throw new IOException(message);
        }
        final String prompt = request.getLabel();
        final List<String> command = buildArguments(
                request,
                template,
                fileStore
        );
        // The environment uses AgentPaths.ensureWorktree as its directory resolver, whereas
        // prepareLaunch pins the resolver to its output path.
        final Map<String, String> environment = renderEnvironment(
                config,
                fileStore,
                System.getenv(),
                request.getWorkingDir(),
                template,
                request.getCommonRoot(),
                request.getEnvironmentId()
        );
        return new LaunchResult(
                command,
                request.getWorkingDir(),
                prompt,
                prompt,
                environment
        );
    }

    /**
     * Unpacks the request into buildCommandLine. The null final argument means that, if the
     * template asks for an agent config directory, it is obtained through
     * AgentPaths.ensureWorktree under the request's common root rather than taken as a fixed path.
     */
    @NotNull
    private static List<String> resolveArguments(@NotNull AgentRequest request,
                                                 @NotNull String template,
                                                 @NotNull Function<Path, String> pathDescriptor) throws IOException,
            ParseException {
        return buildCommandLine(
                request.getConfig(),
                request.getWorkingDir(),
                request.getCommonRoot(),
                template,
                request.getEditRequest(),
                request.getSessionId(),
                request.getEnvironmentId(),
                request.getRequest().getAgentExecutionBranch(),
                pathDescriptor,
                null
        );
    }

    /**
     * Forwards its arguments unchanged and in order, inserting config2.getConfigDir() as the
     * fourth AgentRequest argument. It does no validation.
     */
    @NotNull
    private static AgentRequest newRunSpec(@NotNull AgentConfig2 config2,
                                           @NotNull Path agentRepoPath,
                                           @Nullable Path commonRoot,
                                           @NotNull String sessionId,
                                           @NotNull EditRequest editRequest,
                                           @NotNull AgentRequest2 request,
                                           boolean initialPrompt,
                                           @NotNull RunMode mode,
                                           @Nullable String environmentId,
                                           @Nullable String agentExecutionBranch) {
        return new AgentRequest(
                config2,
                agentRepoPath,
                commonRoot,
                config2.getConfigDir(),
                sessionId,
                editRequest,
                request,
                initialPrompt,
                mode,
                environmentId,
                agentExecutionBranch
        );
    }

    /**
     * Bundles the executable, base environment, working directory and ids into AgentOptions, with
     * AgentPaths::ensureWorktree as the path resolver, and returns whatever map the file store
     * produces for the config type.
     */
    @NotNull
    private static Map<String, String> renderEnvironment(@NotNull AgentConfig2 config2,
                                                         @NotNull AgentFileStore fileStore,
                                                         @NotNull Map<String, String> environment,
                                                         @NotNull Path workingDir,
                                                         @NotNull String sessionId,
                                                         @Nullable Path agentStorageDir,
                                                         @Nullable String environmentId) throws IOException {
        final AgentOptions options = new AgentOptions(
                config2.getExecutable(),
                environment,
                workingDir,
                sessionId,
                agentStorageDir,
                environmentId,
                AgentPaths::ensureWorktree
        );
        return fileStore.loadMetadata(
                config2.getType(),
                options
        );
    }

    /**
     * Produces the argument list, with the configured executable first and then the template
     * parsed by JsonUtils.parseArguments. Placeholder lookups are answered from the variable map.
     * A missing executable fails before buildEnvironmentMap runs, so AgentPaths.ensureWorktree is
     * not reached in that case. variables::get gives null for a name that was never put, for
     * example serviceTier when neither the request nor the defaults set it.
     */
    @NotNull
    private static List<String> buildCommandLine(@NotNull AgentConfig2 config2,
                                                 @NotNull Path workingDir,
                                                 @Nullable Path agentStore,
                                                 @NotNull String input,
                                                 @NotNull EditRequest request,
                                                 @Nullable String environmentId,
                                                 @Nullable String reposPath,
                                                 @Nullable String sessionId,
                                                 @NotNull Function<Path, String> pathMapper,
                                                 @Nullable Path reposPath2) throws IOException, ParseException {
        final Path executable = config2.getExecutable();
        if (executable == null) {
            throw new IOException("Agent executable is not configured.");
        }
        final Map<String, String> variables = buildEnvironmentMap(
                config2,
                workingDir,
                agentStore,
                input,
                request,
                environmentId,
                reposPath,
                sessionId,
                pathMapper,
                reposPath2
        );
        final List<String> cmd = new ArrayList<>();
        cmd.add(executable.toString());
        cmd.addAll(JsonUtils.parseArguments(
                input,
                variables::get,
                null
        ));
        return cmd;
    }

    /**
     * Collects the placeholder values for the argument template. For model, reasoning effort and
     * service tier, the request's value wins and the default preset fills the gaps. For example, a
     * request with model null and reasoningEffort "high", over defaults of model "m1" and effort
     * "low", yields model "m1" and reasoningEffort "high". Model and reasoning effort are stored
     * even when null, while the optional entries are put only when non-null.
     */
    @NotNull
    private static Map<String, String> buildEnvironmentMap(@NotNull AgentConfig2 config2,
                                                           @NotNull Path workingDir,
                                                           @Nullable Path agentStore,
                                                           @NotNull String input,
                                                           @NotNull EditRequest request,
                                                           @Nullable String environmentId,
                                                           @Nullable String repositoryRootPath,
                                                           @Nullable String sessionId,
                                                           @NotNull Function<Path, String> pathMapper,
                                                           @Nullable Path reposPath2) throws IOException {
        final EditRequest defaults = config2.getDefaultPreset().getSettings();
        final String selectedModel = request.getModel() != null ? request.getModel() : defaults.getModel();
        final String selectedReasoning = request.getReasoningEffort() != null ? request.getReasoningEffort() : defaults.getReasoningEffort();
        final String selectedServiceTier = request.getServiceTier() != null ? request.getServiceTier() : defaults.getServiceTier();
        final Map<String, String> environment = new HashMap<>();
        // The working directory is always exposed under this key, rendered through pathMapper.
        environment.put("repositoryRootPath", pathMapper.apply(workingDir));
        environment.put("model", selectedModel);
        environment.put("reasoningEffort", selectedReasoning);
        if (selectedServiceTier != null) {
            environment.put("serviceTier", selectedServiceTier);
        }
        if (repositoryRootPath != null) {
            environment.put("sessionId", repositoryRootPath);
        }
        if (environmentId != null) {
            environment.put("environmentId", environmentId);
        }
        // The agent config directory is resolved only when the template refers to it, so templates
        // that do not use it need neither environmentId nor agentStore. When it is needed,
        // environmentId is checked first and then agentStore.
        if (AgentSessionStore.usesAgentConfigDir(input)) {
            if (environmentId == null) {
                throw new IOException("Agent config directory is missing for this run.");
            }
            else if (agentStore == null) {
                throw new IOException("Agent config directory requires a repository common root.");
            }
            final Path agentOutDir;
            // A directory supplied by the caller overrides the worktree lookup. prepareLaunch
            // passes its output path here, while resolveArguments passes null.
            if (reposPath2 != null) {
                agentOutDir = reposPath2;
            } else {
                agentOutDir = AgentPaths.ensureWorktree(agentStore, environmentId);
            }
            // Both keys below receive the same rendered path.
            final String agentConfigDir = pathMapper.apply(agentOutDir);
            environment.put("agentConfigDir", agentConfigDir);
            environment.put("launcherAgentHomeDir", agentConfigDir);
        }
        if (sessionId != null) {
            environment.put("agentExecutionBranch", sessionId);
        }
        return environment;
    }

    /**
     * Returns agentRepoPath when it is an existing directory, otherwise the parent of commonRoot
     * when that is an existing directory, otherwise null. For example, with agentRepoPath /w/repo
     * missing and commonRoot /w/store/common, the result is /w/store if that directory exists.
     */
    @Nullable
    private static Path findWorkingDirectory(@NotNull Path agentRepoPath,@Nullable Path commonRoot) {
        Path current = agentRepoPath;
        if (Files.isDirectory(current)) {
            return current;
        }
        if (commonRoot != null) {
            // swoisty backup
            current = commonRoot.getParent();
            if (current != null && Files.isDirectory(current)) {
                return current;
            }
        }
        return null;
    }
}
