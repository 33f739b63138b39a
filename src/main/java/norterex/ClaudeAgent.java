/*
 * A singleton adapter between the agent framework and the claude command-line tool. It reports
 * fixed models and reasoning-effort choices, creates sessions and settings panels, launches the
 * CLI with sandbox or permission flags, and parses the stream-json lines the CLI prints into
 * transcript items. The interface methods taking a context first check that the context is the
 * singleton itself. parseEntries builds the launch command, while loadAgents and getIdOf read what
 * that process writes to stdout.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/** The Claude Code backend: runs the {@code claude} CLI in stream-json mode and reads its transcript from the messages it prints. */
public final class ClaudeAgent implements AgentManager2, AgentRegistry, Identified, AgentSessionOperations, AgentFileStore, EventMapper {
    /**
     * The one instance; checkContext compares contexts against it by reference.
     */
    public static final ClaudeAgent INSTANCE = new ClaudeAgent();

    static final Names agent = new Names("Claude", "Claude Code");

    /**
     * Reasoning-effort values offered by getAgents, and the only ones getValue accepts.
     */
    private static final List<String> reasoningEfforts = List.of("low", "medium", "high");
    /**
     * Models offered by getFiles, each with the model name and reasoning effort it requests.
     */
    private static final List<ModelEntry> models = List.of(
        new ModelEntry("sonnet-rolling", new EditRequest("sonnet", "medium", null, null), true),
        new ModelEntry("opus-rolling", new EditRequest("opus", "high", null, null), false));
    // Options that would override the sandbox and permissions NorteRex sets
    private static final Set<String> reservedOptions = Set.of(
        "--settings", "--permission-mode", "--dangerously-skip-permissions", "--allow-dangerously-skip-permissions",
        "--permission-prompt-tool");

    /** The agent's names: the short one and the product's. */
    record Names(@NotNull String name, @NotNull String label) {
    }

    private ClaudeAgent() {
    }

    /** Whether Claude runs natively on Windows, where its built-in sandbox is not available. */
    static boolean usesNativeClaude() {
        // On Windows, parseEntries forces NO_SANDBOX and so passes the automatic permission mode
        // instead of a settings file.
        return Platform.isWindows();
    }

    /** Rejects sandbox and permission options in a configured argument line. */
    static void validateSandboxArguments(@NotNull String arguments) throws ParseException, IOException {
        // Each argument is cut at its first '=', so "--settings x" and "--settings=x" are both
        // caught. For example, "--permission-mode=plan" yields the option "--permission-mode" and
        // is rejected.
        for (String argument : JsonUtils.parseArgs(arguments, (Function<String, String>) JsonUtils::placeholder, null)) {
            String option = argument.contains("=") ? argument.substring(0, argument.indexOf('=')) : argument;
            if (reservedOptions.contains(option)) {
                throw new IOException("Claude option " + option + " is set by the Sandboxing selection.");
            }
        }
    }

    @Override
    public @NotNull String getId() {
        return "claude";
    }

    @Override
    public void register(@NotNull Identified context, @NotNull AgentConfig2 config) {
        checkContext(context);
        Check.notNull(config);
    }

    @Override
    public @NotNull AgentEnvironment loadConfig(@NotNull Identified context, @NotNull AgentEnvironment config) {
        checkContext(context);
        // Picks this agent's entry out of the environment by its id.
        return config.get(getId());
    }

    @Override
    public @NotNull Path resolvePath(@NotNull Identified context, @NotNull Path directory) {
        checkContext(context);
        return directory.resolve("claude.md");
    }

    @Override
    public @NotNull List<String> getAgents(@NotNull Identified context) {
        checkContext(context);
        return reasoningEfforts;
    }

    @Override
    public @NotNull List<String> getSessions(@NotNull Identified context) {
        checkContext(context);
        return List.of();
    }

    @Override
    public @NotNull List<Integer> getHistory(@NotNull Identified context) {
        checkContext(context);
        return List.of();
    }

    @Override
    public @Nullable String getValue(@NotNull Identified context, @Nullable String value) {
        checkContext(context);
        // Null or unknown values come back as null, so only the three listed efforts pass; "max",
        // for example, gives null.
        return value != null && reasoningEfforts.contains(value) ? value : null;
    }

    @Override
    public void setFlags(@NotNull Identified context, @NotNull Set<String> flags) {
        checkContext(context);
        Check.notNull(flags);
    }

    @Override
    public @NotNull List<ModelEntry> getFiles(@NotNull Identified context) {
        checkContext(context);
        return models;
    }

    @Override
    public @NotNull AgentConfig2 createSession(@NotNull Identified context, @NotNull AgentEnvironment config, @NotNull Path directory) {
        checkContext(context);
        // startSession and parseEntries later cast the session created here back to
        // SandboxedAgentSession.
        return new SandboxedAgentSession(context, this, config, directory);
    }

    @Override
    public @NotNull String getDisplayName(@NotNull Identified context) {
        checkContext(context);
        return agent.name();
    }

    @Override
    public @NotNull String getDescription(@NotNull Identified context) {
        checkContext(context);
        return "Reasoning Effort";
    }

    @Override
    public @NotNull SpeechInputHandler startSession(@NotNull Identified context, @NotNull AgentConfig2 config, @NotNull Executor executor,
                                                    @NotNull ErrorReporter errorReporter) {
        checkContext(context);
        return new ClaudeCliIntegration((SandboxedAgentSession) config, executor, errorReporter);
    }

    @Override
    public @NotNull AgentDeletePanel startSessionAsync(@NotNull Identified context, @NotNull AgentConfig2 config, @NotNull Runnable onChange) {
        checkContext(context);
        return new ModelSettingsPanel2(config, onChange);
    }

    @Override
    public @NotNull Map<String, String> loadMetadata(@NotNull Identified context, @NotNull AgentOptions options) {
        checkContext(context);
        return Map.of();
    }

    /** Launches the CLI with the configured arguments; a sandboxing mode adds its settings file, no sandbox the automatic permission mode. */
    @Override
    public @NotNull ToolProvider parseEntries(@NotNull Identified context, @NotNull AgentRequest request, @NotNull AgentConnector connector)
        throws IOException, ParseException {
        checkContext(context);
        SandboxedAgentSession session = (SandboxedAgentSession) request.getConfig();
        // Reserved options are checked before anything is launched: a new run checks the new-run
        // arguments, and any other mode checks the resume arguments.
        validateSandboxArguments(request.getMode() == RunMode.NEW ? session.getNewArguments() : session.getResumeArguments());
        LaunchResult launch = AgentLauncher2.prepareFromSpec(this, request);
        SandboxMode mode = usesNativeClaude() ? SandboxMode.NO_SANDBOX : session.getSandboxMode();
        List<String> command = new ArrayList<>(launch.getCommand());
        SandboxPath sandbox = null;
        // A write-restricting mode needs a repository conversation. Its settings file is written
        // into that conversation's worktree store under a random name, which gives each launch its
        // own file, and is passed with --settings.
        if (mode.getRestrictsWrites()) {
            Path commonRoot = request.getCommonRoot();
            String conversationId = request.getSessionId();
            if (commonRoot == null || conversationId == null) {
                throw new IOException("Claude sandboxing requires a conversation of a repository.");
            }
            AgentFileSystem home = AgentPaths.openWorktreeStore(commonRoot, conversationId);
            RelativePath settingsFile = RelativePath.of("sandbox-settings-" + UUID.randomUUID() + ".json");
            home.replaceText(settingsFile, sandboxSettings(mode, commonRoot), StandardCharsets.UTF_8);
            sandbox = new SandboxPath(home, settingsFile);
            command.addAll(List.of("--settings", sandbox.getPath().toString()));
        } else {
            // Without a sandbox the CLI runs in its automatic permission mode.
            command.addAll(List.of("--permission-mode", "auto"));
        }
        // The query gets the extended command and the sandbox path, which is null when no settings
        // file was written.
        return new ClaudeQuery(new LaunchResult(command, launch.getDirectory(), "", launch.getName(), launch.getEnvironment()), connector, sandbox);
    }

    @Override
    public @NotNull AgentRegistry map(@NotNull Identified context) {
        checkContext(context);
        return this;
    }

    @Override
    public @NotNull ItemFilter getFilter() {
        return ItemFilter.IDENTITY;
    }

    /** Reads the transcript: the session from the init message, texts and tool calls from the assistant, tool results, and the result. */
    @Override
    public @NotNull CommandLine loadAgents(@NotNull List<OutputLine> lines) {
        // Items are keyed by id in insertion order, so a tool result replaces its call in place
        // and the first-seen order is kept.
        String sessionId = null;
        String error = null;
        Map<String, ContentItem> items = new LinkedHashMap<>();
        for (OutputLine line : lines) {
            JSONObject message = parseMessage(line);
            if (message == null) {
                continue;
            }
            // Any message carrying a session id updates it, so the last one seen wins.
            if (message.get("session_id") instanceof String id) {
                sessionId = id;
            }
            switch (String.valueOf(message.get("type"))) {
                case "assistant" -> {
                    for (JSONObject block : contentOf(message)) {
                        if ("text".equals(block.get("type")) && block.get("text") instanceof String text) {
                            // Text blocks get ids from the current item count, so after two items
                            // the next text is "text-2".
                            String id = "text-" + items.size();
                            items.put(id, new ContentItem(id, ProgressPhase.COMPLETED, new AssistantText(id, text)));
                        } else if ("tool_use".equals(block.get("type")) && block.get("id") instanceof String id) {
                            // A tool call starts in progress with its input serialised to JSON,
                            // and its name also serves as its title.
                            String name = block.get("name") instanceof String tool ? tool : "";
                            items.put(id, new ContentItem(id, ProgressPhase.STARTED, new ToolUse(id, name, name, JSONValue.toJSONString(block.get("input")),
                                                                                                 null, null, RunStatus.IN_PROGRESS, null)));
                        }
                    }
                }
                case "user" -> {
                    for (JSONObject block : contentOf(message)) {
                        // A result updates only a tool call already seen under the same id;
                        // results for unknown ids are dropped.
                        if ("tool_result".equals(block.get("type")) && block.get("tool_use_id") instanceof String id
                            && items.get(id) instanceof ContentItem item && item.getContent() instanceof ToolUse tool) {
                            // An is_error of true marks the tool failed, while absent or false
                            // means completed. Content that is not a string is kept as its JSON
                            // text.
                            RunStatus status = Boolean.TRUE.equals(block.get("is_error")) ? RunStatus.FAILED : RunStatus.COMPLETED;
                            String output = block.get("content") instanceof String text ? text : JSONValue.toJSONString(block.get("content"));
                            items.put(id, new ContentItem(id, ProgressPhase.COMPLETED,
                                                          new ToolUse(id, tool.getName(), tool.getTitle(), tool.input(), output, null, status, null)));
                        }
                    }
                }
                case "result" -> {
                    if (Boolean.TRUE.equals(message.get("is_error"))) {
                        // Only an error result sets the error: its text is the result string, or
                        // else a message naming the subtype.
                        error = message.get("result") instanceof String text ? text : "Claude query failed (" + message.get("subtype") + ").";
                    }
                }
                default -> {
                }
            }
        }
        // A transcript with no message carrying a session id has a null session id.
        return new CommandLine(sessionId, error, new ArrayList<>(items.values()));
    }

    @Override
    public @Nullable String getIdOf(@NotNull OutputLine line) {
        JSONObject message = parseMessage(line);
        if (message != null) {
            for (JSONObject block : contentOf(message)) {
                // Returns the first block id found, whether a tool call's own id or a result's
                // tool_use_id, so a call and its result map to the same id.
                if (block.get("id") instanceof String id) {
                    return id;
                }
                if (block.get("tool_use_id") instanceof String id) {
                    return id;
                }
            }
        }
        return null;
    }

    @Override
    public @NotNull CommandLine resolve(@NotNull CommandLine commandLine, @NotNull AgentRunStatus status) {
        return TranscriptItems.updateToolStatuses(commandLine, status);
    }

    @Override
    public boolean matches(@NotNull OutputLine line) {
        return false;
    }

    @Override
    public @NotNull ItemAcceptor acceptorFor(@Nullable String id) {
        return AgentSupport.defaultAcceptor();
    }

    private static @NotNull String sandboxSettings(@NotNull SandboxMode mode, @NotNull Path commonRoot) {
        // Builds the settings JSON. It turns the sandbox on with bash auto-allowed and no
        // unsandboxed commands, adds an empty network allow-list when the mode forbids network,
        // accepts edits by default and adds the common root as an additional directory.
        Map<String, Object> sandbox = new LinkedHashMap<>();
        sandbox.put("enabled", true);
        sandbox.put("autoAllowBashIfSandboxed", true);
        sandbox.put("allowUnsandboxedCommands", false);
        if (!mode.getAllowsNetwork()) {
            sandbox.put("network", Map.of("allowedDomains", List.of()));
        }
        Map<String, Object> permissions = new LinkedHashMap<>();
        permissions.put("defaultMode", "acceptEdits");
        // The root is made absolute and normalised so that the path does not depend on the CLI's
        // working directory.
        permissions.put("additionalDirectories", List.of(commonRoot.toAbsolutePath().normalize().toString()));
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("sandbox", sandbox);
        settings.put("permissions", permissions);
        return JSONValue.toJSONString(settings);
    }

    private static @NotNull List<JSONObject> contentOf(@NotNull JSONObject message) {
        List<JSONObject> blocks = new ArrayList<>();
        // A message without a message.content array, or content entries that are not objects,
        // yields no blocks.
        if (message.get("message") instanceof JSONObject body && body.get("content") instanceof JSONArray content) {
            for (Object block : content) {
                if (block instanceof JSONObject object) {
                    blocks.add(object);
                }
            }
        }
        return blocks;
    }

    private static @Nullable JSONObject parseMessage(@NotNull OutputLine line) {
        // Only stdout lines that parse to a JSON object with a string type count as messages;
        // stderr and malformed lines give null.
        if (line.getStream() != ProcessStream.STDOUT) {
            return null;
        }
        try {
            return new JSONParser().parse(line.getText()) instanceof JSONObject object && object.get("type") instanceof String ? object : null;
        } catch (org.json.simple.parser.ParseException e) {
            return null;
        }
    }

    private static void checkContext(@NotNull Identified context) {
        // The context must be this very singleton.
        Check.that(context == INSTANCE);
    }
}
