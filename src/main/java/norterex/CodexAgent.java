/*
 * Adapts a Codex agent to the host's agent interfaces as one shared instance. Each method that
 * takes a context first checks that it is that instance, and several methods hand back fixed
 * option lists. The main path is parseEntries. It fills the service tier and context window into
 * the runner's argument template and builds the argument list. Unless the disable-sandboxing
 * property is set, it then rejects user-supplied sandbox or approval options and inserts
 * permission options before the "app-server" token, then wraps everything in an AgentTransport.
 * Process output is filtered through filterStdout, and matches recognizes stdin prompt lines on
 * stderr.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CodexAgent implements AgentManager2, AgentRegistry, Identified, AgentSessionOperations, AgentFileStore, EventMapper {

  /**
   * checkContext compares contexts against this instance by identity, so any other instance would
   * fail every context check.
   */
  public static final CodexAgent INSTANCE = new CodexAgent();

  /**
   * Read again on each isSandboxingDisabled call, so a changed value applies to the next launch or
   * validation.
   */
  private static final BooleanProp disableSandboxingProp = new DisableSandboxingProp();

  /**
   * Returned as-is by getAgents.
   */
  private static final List reasoningEfforts = List.of("minimal", "low", "medium", "high", "xhigh", "max", "ultra");
  /**
   * Returned as-is by getSessions.
   */
  private static final List serviceTiers = List.of("auto", "default", "flex", "priority");
  /**
   * Returned as-is by getHistory.
   */
  private static final List contextWindows = List.of(128_000, 1_050_000);
  /**
   * Returned as-is by getFiles; each entry pairs a key with a model and effort, leaving service
   * tier and context window null.
   */
  private static final List models = List.of(
      new ModelEntry("sol-max-rolling", new EditRequest("gpt-6.2-sol", "max", null, null), true),
      new ModelEntry("luna-xhigh-rolling", new EditRequest("gpt-6-luna", "xhigh", null, null), false)
  );
  /**
   * Compared by exact text, only against stderr lines, in matches.
   */
  private static final Set stdinPrompts = Set.of(
      "Reading prompt from stdin...", "Reading additional input from stdin..."
  );
  // High-volume app-server notifications that are not shown as plain output
  private static final List noisePrefixes = List.of(
      "{\"method\":\"turn/diff/updated\",\"params\":",
      "{\"method\":\"item/commandExecution/outputDelta\",\"params\":",
      "{\"method\":\"item/agentMessage/delta\",\"params\":"
  );
  /**
   * Returns null to drop a line and the line itself to keep it.
   */
  private static final ItemFilter stdoutFilter = CodexAgent::filterStdout;

  static boolean isSandboxingDisabled() {
    return disableSandboxingProp.get();
  }

  // Rejects sandboxing and approval overrides in a configured argument line
  static void validateConfig(@NotNull String config) throws IOException, ParseException {
    if (isSandboxingDisabled()) {
      return;
    }
    List args = JsonUtils.parseArgs(config, (Function<String, String>) JsonUtils::placeholder, null);
    validateArgsFrom(args, 0);
  }

  private CodexAgent() {
  }

  @Override
  @NotNull
  public String getId() {
    return "codex";
  }

  private static void checkContext(@NotNull Identified context) {
    // Identity comparison: an equal but distinct Identified object fails.
    Check.that(context == INSTANCE);
  }

  @Override
  public void register(@NotNull Identified context, @NotNull AgentConfig2 config) {
    checkContext(context);
    Check.notNull(config);
  }

  @Override
  @NotNull
  public AgentEnvironment loadConfig(@NotNull Identified context, @NotNull AgentEnvironment config) {
    checkContext(context);
    return config.get(INSTANCE.getId());
  }

  @Override
  @NotNull
  public Path resolvePath(@NotNull Identified context, @NotNull Path directoryOrFile) {
    checkContext(context);
    return instructionsPath(directoryOrFile);
  }

  @Override
  @NotNull
  public List getFiles(@NotNull Identified context) {
    checkContext(context);
    return models;
  }

  @Override
  @NotNull
  public List getAgents(@NotNull Identified context) {
    checkContext(context);
    return defaultReasoningEfforts();
  }

  @Override
  @NotNull
  public List getSessions(@NotNull Identified context) {
    checkContext(context);
    return defaultServiceTiers();
  }

  @Override
  @NotNull
  public List getHistory(@NotNull Identified context) {
    checkContext(context);
    return defaultContextWindows();
  }

  @Override
  @Nullable
  public String getValue(@NotNull Identified context, @Nullable String model) {
    checkContext(context);
    // Null or blank becomes null, while other values are returned untrimmed, e.g. " x" stays " x".
    return model != null && !model.isBlank() ? model : null;
  }

  @Override
  @Nullable
  public String normalize2(@NotNull Identified context, @Nullable String serviceTier) {
    checkContext(context);
    String value = Strings.trimToNull(serviceTier);
    // The value is trimmed first, so " default " gives null and " flex " gives "flex".
    return value == null || "default".equals(value) ? null : value;
  }

  @Override
  public void setFlags(@NotNull Identified context, @NotNull Set groups) {
    checkContext(context);
    Check.notNull(groups);
    // Writes into the caller's set, which must be mutable; adding an existing key has no effect.
    groups.add("serviceTier");
    groups.add("contextWindow");
  }

  @Override
  public boolean isReady(@NotNull Identified context) {
    checkContext(context);
    return true;
  }

  @Override
  @Nullable
  public Path getStoragePath(@NotNull Identified context) throws IOException {
    checkContext(context);
    return CodexLocator.findInstalledCodex();
  }

  @Override
  @NotNull
  public String describePath(@NotNull Path path) {
    // Only separators change, e.g. C:\a\b becomes C:/a/b.
    return path.toString().replace('\\', '/');
  }

  @Override
  @NotNull
  public Map loadMetadata(@NotNull Identified context, @NotNull AgentOptions provider) {
    checkContext(context);
    return Map.of();
  }

  @Override
  @NotNull
  public ToolProvider parseEntries(@NotNull Identified context, @NotNull AgentRequest request, @NotNull AgentConnector dispatcher) throws IOException, ParseException {
    checkContext(context);
    CodexAgentRunner launcher = (CodexAgentRunner) request.getConfig();
    if (launcher.getExecutable() == null) {
      throw new IOException("Codex executable is not configured.");
    }
    // A new session has no thread; a resumed one uses the environment id as the thread id and
    // fails if it is null or blank.
    String threadId = switch (request.getMode()) {
      case NEW -> null;
      case RESUME -> requireThreadId(request.getEnvironmentId());
    };
    String label = request.getLabel();
    Integer contextWindow = request.getEditRequest().getContextWindow();
    String serviceTier = request.getEditRequest().getServiceTier();
    // The service tier is applied before the context window. A default tier strips the
    // service_tier option, and a missing window strips its option or throws if its placeholder
    // remains elsewhere.
    String arguments = applyContextWindow(applyServiceTier(launcher.getArguments(), serviceTier), contextWindow);
    // For a default tier (null, blank or "default") the request is rebuilt with the literal tier
    // "default" before the argument list is built.
    List baseArguments = AgentLauncher2.buildArguments(isDefaultTier(serviceTier) ? withServiceTier(request, "default") : request, arguments, this);
    List commandArguments;
    String workingDirectory;
    Path repositoryPath;
    // With sandboxing disabled nothing is validated or inserted, and the launcher's working
    // directory override still applies.
    if (isSandboxingDisabled()) {
      commandArguments = baseArguments;
      workingDirectory = resolveWorkingDir(request, launcher);
      repositoryPath = null;
    } else {
      // Starts at index 1, so the first built element is never checked as an option.
      validateArgs(baseArguments);
      CodexSandboxMode sandboxMode = launcher.getSandboxing();
      // Write-restricted modes need both a managed worktree and the common root, because the
      // root's absolute path is granted write access in the inserted permissions.
      if (sandboxMode.isWriteRestricted() && !launcher.isUseManagedWorktree()) {
        throw new IOException("Codex sandboxing requires a dedicated NorteRex worktree.");
      }
      Path repository = request.getCommonRoot();
      if (sandboxMode.isWriteRestricted() && repository == null) {
        throw new IOException("Codex sandboxing requires a repository Git directory.");
      }
      commandArguments = applySandbox(baseArguments, sandboxMode, repository);
      if (sandboxMode.isWriteRestricted()) {
        // Write-restricted sessions ignore the launcher's working directory override and use the
        // request's directory.
        workingDirectory = request.getWorkingDir().toString();
        repositoryPath = Check.notNull(repository);
      } else {
        workingDirectory = resolveWorkingDir(request, launcher);
        repositoryPath = null;
      }
    }
    // The request's working directory is always passed here; the computed workingDirectory goes
    // only into the CodexLaunchConfig.
    LaunchResult resolved = new LaunchResult(commandArguments, request.getWorkingDir(), "", label, Map.of());
    // The request's model wins, otherwise the default preset's model is used; Check.notNull fails
    // if neither is set. The effort below follows the same rule.
    String sessionModel = request.getEditRequest().getModel() != null ? request.getEditRequest().getModel() : (String) Check.notNull((Object) launcher.getDefaultPreset().getSettings().getModel());
    String sessionEffort = request.getEditRequest().getEffort() != null ? request.getEditRequest().getEffort() : (String) Check.notNull((Object) launcher.getDefaultPreset().getSettings().getEffort());
    // A default tier is passed as null rather than "default".
    CodexLaunchConfig parsedArguments = new CodexLaunchConfig(workingDirectory, label, sessionModel, sessionEffort, isDefaultTier(serviceTier) ? null : serviceTier, threadId);
    return new AgentTransport(resolved, dispatcher, parsedArguments, repositoryPath);
  }

  @Override
  @NotNull
  public String getDisplayName(@NotNull Identified context) {
    checkContext(context);
    return displayName();
  }

  @Override
  @NotNull
  public String getDescription(@NotNull Identified context) {
    checkContext(context);
    return reasoningLabel();
  }

  @Override
  @NotNull
  public SpeechInputHandler startSession(@NotNull Identified context, @NotNull AgentConfig2 config, @NotNull Executor projectLoader, @NotNull ErrorReporter preferencesController) {
    checkContext(context);
    return new CodexSettingsPanel(
        (CodexAgentRunner) config,
        projectLoader,
        preferencesController
    );
  }

  @Override
  @NotNull
  public AgentDeletePanel startSessionAsync(@NotNull Identified context, @NotNull AgentConfig2 config, @NotNull Runnable skillsSynchronizer) {
    checkContext(context);
    return new AgentSettingsPanel((CodexAgentRunner) config, skillsSynchronizer);
  }

  @Override
  @NotNull
  public ItemFilter getFilter() {
    return stdoutFilter;
  }

  @Override
  @NotNull
  public CommandLine loadAgents(@NotNull List rawIds) {
    return CodexCommandParser.toCommandLine(rawIds);
  }

  @Override
  @NotNull
  public ItemAcceptor acceptorFor(@Nullable String toolName) {
    return CodexCommandParser.acceptorFor(toolName);
  }

  @Override
  @Nullable
  public String getIdOf(@NotNull OutputLine item) {
    return CodexCommandParser.idOf(item);
  }

  @Override
  @NotNull
  public CommandLine resolve(@NotNull CommandLine command, @NotNull AgentRunStatus status) {
    return TranscriptItems.updateToolStatuses(command, status);
  }

  @Override
  public boolean matches(@NotNull OutputLine line) {
    // Only exact stderr matches count; the same text on stdout or with extra spaces does not
    // match.
    return line.getStream() == ProcessStream.STDERR && stdinPrompts.contains(line.getText());
  }

  @Override
  @NotNull
  public AgentRegistry map(@NotNull Identified context) {
    checkContext(context);
    return this;
  }

  @Override
  @NotNull
  public AgentConfig2 createSession(@NotNull Identified context, @NotNull AgentEnvironment config, @NotNull Path repository) {
    checkContext(context);
    return new CodexAgentRunner(context, this, config, repository);
  }

  @NotNull
  String displayName() {
    return "Codex";
  }

  @NotNull
  String reasoningLabel() {
    return "Reasoning Effort";
  }

  @NotNull
  private List defaultReasoningEfforts() {
    return reasoningEfforts;
  }

  @NotNull
  private List defaultServiceTiers() {
    return serviceTiers;
  }

  @NotNull
  private List defaultContextWindows() {
    return contextWindows;
  }

  @NotNull
  private Path instructionsPath(@NotNull Path directory) {
    return directory.resolve("codex.md");
  }

  @NotNull
  private static String resolveWorkingDir(@NotNull AgentRequest request, CodexAgentRunner launcher) {
    // The launcher's directory is used unless it is blank, in which case the request's directory
    // is used.
    return !launcher.getWorkingDirectory().isBlank() ? launcher.getWorkingDirectory() : request.getWorkingDir().toString();
  }

  @NotNull
  private static String applyContextWindow(@NotNull String arguments, @Nullable Integer contextWindow) throws IOException {
    String placeholder = JsonUtils.placeholder("contextWindow");
    if (contextWindow == null) {
      String value = arguments.replace("-c model_context_window=" + placeholder, "");
      if (value.contains(placeholder)) {
        throw new IOException("Codex context window is not configured.");
      }
      return value;
    }
    return arguments.replace(placeholder, Integer.toString(contextWindow));
  }

  @NotNull
  private static String applyServiceTier(@NotNull String arguments, @Nullable String serviceTier) {
    // Non-default tiers leave the text unchanged here; only the default case removes the
    // service_tier option.
    if (!isDefaultTier(serviceTier)) {
      return arguments;
    }
    return arguments.replace("-c service_tier=" + JsonUtils.placeholder("serviceTier"), "");
  }

  private static boolean isDefaultTier(@Nullable String serviceTier) {
    // The comparison is case-sensitive after trimming, so "Default" counts as a real tier.
    return serviceTier == null || serviceTier.isBlank() || "default".equals(serviceTier.trim());
  }

  @NotNull
  private static List applySandbox(@NotNull List arguments, @NotNull CodexSandboxMode mode, @Nullable Path repository) throws IOException {
    return switch (mode) {
      case NO_SANDBOX -> applyNoSandbox(arguments);
      case WRITE_RESTRICTED, WRITE_RESTRICTED_NO_NETWORK -> applySandboxArgs(arguments, Check.notNull(repository), mode.isNetworkAllowed());
    };
  }

  // Without a sandbox, approvals go to the automatic reviewer (native app-server launches only)
  @NotNull
  private static List applyNoSandbox(@NotNull List arguments) {
    // An index below 1 covers both a missing token (-1) and a token in first position, and the
    // list is then returned unchanged.
    int appServer = arguments.indexOf("app-server");
    if (appServer < 1) {
      return arguments;
    }
    List list = new ArrayList(arguments);
    // The options go before the subcommand. For example, [codex, app-server] becomes [codex, -c,
    // approval_policy='on-request', -c, approvals_reviewer='auto_review', app-server].
    list.add(appServer, "-c");
    list.add(appServer + 1, "approval_policy='on-request'");
    list.add(appServer + 2, "-c");
    list.add(appServer + 3, "approvals_reviewer='auto_review'");
    return List.copyOf(list);
  }

  // Inserts the permission profile options in front of the app-server subcommand
  @NotNull
  private static List applySandboxArgs(@NotNull List arguments, @NotNull Path repository, boolean networkEnabled) throws IOException {
    // Unlike applyNoSandbox, a missing or leading "app-server" is an error here, since the
    // permissions could not be applied.
    List list = new ArrayList(arguments);
    int appServer = list.indexOf("app-server");
    if (appServer < 1) {
      throw new IOException("Codex sandboxing requires a native app-server command. Disable sandboxing for a custom launcher.");
    }
    // Ten elements are inserted in front of "app-server", which moves to index appServer + 10.
    list.add(appServer, "-c");
    list.add(appServer + 1, "features.request_permissions_tool=true");
    list.add(appServer + 2, "-c");
    list.add(appServer + 3, "approval_policy='on-request'");
    list.add(appServer + 4, "-c");
    list.add(appServer + 5, "approvals_reviewer='user'");
    list.add(appServer + 6, "-c");
    list.add(appServer + 7, "default_permissions='norterex-repository'");
    list.add(appServer + 8, "-c");
    list.add(appServer + 9, buildPermissionsConfig(repository, networkEnabled));
    return List.copyOf(list);
  }

  /**
   * For repository /repo without network this gives
   * permissions.norterex-repository={extends=':workspace',filesystem={':workspace_roots'={'.'='write'},'/repo'='write'},network={enabled=false}}.
   */
  static @NotNull String buildPermissionsConfig(@NotNull Path repository, boolean networkEnabled) {
    String config = "permissions.norterex-repository={" +
        "extends=':workspace'," +
        "filesystem={':workspace_roots'={'.'='write'},"
        + quoteLiteral(repository.toAbsolutePath().normalize().toString())
        + "='write'}," +
        "network={enabled=" + networkEnabled + "}}";
    return config;
  }

  // Single-quoted literal when possible, otherwise an escaped double-quoted string
  @NotNull
  static String quoteLiteral(@NotNull String value) {
    // A path containing a single quote cannot use the literal form, e.g. /a'b becomes "/a'b" with
    // surrounding double quotes.
    return value.indexOf('\'') < 0 ? "'" + value + "'" : quoteEscaped(value);
  }

  @NotNull
  static String quoteEscaped(@NotNull String value) {
    // The capacity covers the two quotes; escapes may grow the builder further.
    StringBuilder builder = new StringBuilder(value.length() + 2);
    builder.append('"');
    for (int index = 0; index < value.length(); index++) {
      char current = value.charAt(index);
      switch (current) {
        case '\\' -> builder.append("\\\\");
        case '"' -> builder.append("\\\"");
        case '\b' -> builder.append("\\b");
        case '\f' -> builder.append("\\f");
        case '\n' -> builder.append("\\n");
        case '\r' -> builder.append("\\r");
        case '\t' -> builder.append("\\t");
        default -> {
          if (current <= 0x1F || current == 0x7F) {
            builder.append(String.format(Locale.ROOT, "\\u%04X", (int) current));
          } else {
            builder.append(current);
          }
        }
      }
    }
    builder.append('"');
    return builder.toString();
  }

  private static void validateArgs(@NotNull List arguments) throws IOException, ParseException {
    validateArgsFrom(arguments, 1);
  }

  private static void validateArgsFrom(@NotNull List arguments, int startIndex) throws IOException, ParseException {
    for (int index = startIndex; index < arguments.size(); index++) {
      String argument = (String) arguments.get(index);
      if ("-c".equals(argument) || "--config".equals(argument)) {
        if (index + 1 >= arguments.size()) {
          // The error offset is the index of the option that has no value.
          throw new ParseException("Codex configuration option is missing its value.", index);
        }
        if (isReservedConfig((String) arguments.get(index + 1))) {
          throw new IOException("Codex sandboxing and approval settings must be configured using the Sandboxing selection.");
        }
        // Skips the value so it is not checked again as a flag.
        index++;
      } else if (argument.startsWith("--config=") && isReservedConfig(argument.substring("--config=".length()))) {
        throw new IOException("Codex sandboxing and approval settings must be configured using the Sandboxing selection.");
      } else if (isReservedFlag(argument)) {
        throw new IOException("Codex sandboxing and approval settings must be configured using the Sandboxing selection.");
      }
    }
  }

  private static boolean isReservedConfig(@NotNull String value) {
    int separator = value.indexOf('=');
    // The key is the text before the first "=", trimmed, so "sandbox_mode = x" yields
    // "sandbox_mode" and is reserved; without "=" the whole value is the key.
    String key = (separator >= 0 ? value.substring(0, separator) : value).trim();
    return "approval_policy".equals(key) ||
        "approvals_reviewer".equals(key) ||
        "default_permissions".equals(key) ||
        "sandbox".equals(key) ||
        key.startsWith("sandbox_") ||
        "permissions".equals(key) ||
        key.startsWith("permissions.");
  }

  private static boolean isReservedFlag(@NotNull String value) {
    // The contains check matches anywhere in an argument, including inside values that follow
    // other flags.
    return "-s".equals(value) ||
        "--sandbox".equals(value) ||
        value.startsWith("--sandbox=") ||
        "-a".equals(value) ||
        "--ask-for-approval".equals(value) ||
        value.startsWith("--ask-for-approval=") ||
        "--full-auto".equals(value) ||
        value.startsWith("--full-auto=") ||
        "--dangerously-bypass-approvals-and-sandbox".equals(value) ||
        value.startsWith("--dangerously-bypass-approvals-and-sandbox=") ||
        "--yolo".equals(value) ||
        value.startsWith("--yolo=") ||
        value.contains("danger-full-access");
  }

  @NotNull
  private static AgentRequest withServiceTier(@NotNull AgentRequest request, @NotNull String serviceTier) {
    EditRequest settings = request.getEditRequest();
    return new AgentRequest(
        request.getConfig(),
        request.getWorkingDir(),
        request.getCommonRoot(),
        request.getConfigDir(),
        request.getLabel(),
        new EditRequest(settings.getModel(), settings.getEffort(), serviceTier, settings.getContextWindow()),
        request.getRequest(),
        request.isFollowUp(),
        request.getMode(),
        request.getEnvironmentId(),
        request.getSessionId()
    );
  }

  @Nullable
  private static OutputLine filterStdout(@NotNull OutputLine line) {
    // Lines from other streams are passed through untouched.
    if (line.getStream() != ProcessStream.STDOUT) {
      return line;
    }
    String text = line.getText();
    int start = 0;
    // Leading whitespace is skipped so that an indented notification still matches a prefix.
    while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
      start++;
    }
    for (String prefix : (List<String>) noisePrefixes) {
      if (text.startsWith(prefix, start)) {
        // Null drops the line, e.g. a stdout line beginning with the item/agentMessage/delta
        // notification.
        return null;
      }
    }
    return line;
  }

  @NotNull
  private static String requireThreadId(@Nullable String resumeId) throws IOException {
    // Null and blank ids are rejected alike; a valid id is returned untrimmed.
    if (resumeId == null || resumeId.isBlank()) {
      throw new IOException("Codex thread ID is missing for this resumed Agent session.");
    }
    return resumeId;
  }
}
