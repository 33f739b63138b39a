/*
 * Singleton test backend that answers agent-backend queries with fixed values and configures a
 * session to launch a helper Java process. Each method that takes an identity first checks,
 * through Check.isTrue, that the caller passed this very singleton. register fills blank launch
 * settings with a command that runs DummyAiHelper with a 3,000 ms delay, and loadMetadata prepends
 * the helper's class location to the launched process's CLASSPATH. Transcript and output handling
 * is delegated to AgentSupport and TranscriptItems.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DummyAiAgent implements EventMapper, AgentRegistry, Identified, AgentManager2, AgentFileStore, AgentSessionOperations {
  /**
   * Fixed at class initialization; a later change to the setting does not change this value.
   */
  public static final boolean debugEnabled = Settings.getBoolean("debug.dummyAiAgent", false);
  /**
   * Sole instance, since the constructor is private; assertDummyBackend compares identities
   * against it by reference.
   */
  public static final DummyAiAgent instance = new DummyAiAgent();
  /**
   * Immutable list; getAgents returns it directly and getValue uses it to validate an effort name.
   */
  private static final List<String> reasoningEffortLevels = List.of("low", "medium", "high", "xhigh");

  private DummyAiAgent() {
  }

  @Override
  public @NotNull String getId() {
    return "dummy";
  }

  @Override
  public void register(final @NotNull Identified identity, final @NotNull AgentConfig2 settings) {
    assertDummyBackend(identity);
    // toSettings casts the config to AgentSession, and applyDefaults fills only blank fields, so
    // launch commands the user has edited survive a re-registration.
    applyDefaults(toSettings(settings));
  }

  @Override
  public @NotNull AgentEnvironment loadConfig(final @NotNull Identified identity, final @NotNull AgentEnvironment config) {
    assertDummyBackend(identity);
    // Looks up the config entry under this backend's id, "dummy".
    return config.get(instance.getId());
  }

  @Override
  public @NotNull Path resolvePath(final @NotNull Identified identity, final @NotNull Path workDir) {
    assertDummyBackend(identity);
    // Always resolves codex.md directly inside workDir; for example, /repo gives /repo/codex.md.
    return instructionsFile(workDir);
  }

  @Override
  public @NotNull List<ModelEntry> getFiles(final @NotNull Identified identity) {
    assertDummyBackend(identity);
    // One fixed entry named "dummy-medium-rolling" for model "dummy-model" at "medium" effort,
    // with the last two request fields null and the trailing flag true.
    return List.of(new ModelEntry("dummy-medium-rolling",
                                  new EditRequest("dummy-model",
                                                  "medium",
                                                  null,
                                                  null),
                                  true));
  }

  @Override
  public @NotNull List<String> getAgents(final @NotNull Identified identity) {
    assertDummyBackend(identity);
    return reasoningEfforts();
  }

  @Override
  public @NotNull List getSessions(final @NotNull Identified identity) {
    assertDummyBackend(identity);
    return List.of();
  }

  @Override
  public @NotNull List getHistory(final @NotNull Identified identity) {
    assertDummyBackend(identity);
    return List.of();
  }

  @Override
  public @Nullable String getValue(final @NotNull Identified identity, final @Nullable String value) {
    assertDummyBackend(identity);
    // Accepts only the exact, case-sensitive names in reasoningEffortLevels: "high" is returned,
    // while "High" or null yields null.
    return value != null && reasoningEffortLevels.contains(value) ? value : null;
  }

  @Override
  public void setFlags(final @NotNull Identified identity, final @NotNull Set<String> values) {
    assertDummyBackend(identity);
    // The set is only checked for null; the flags are not stored.
    Check.notNull(values);
  }

  @Override
  public @NotNull Map<String, String> loadMetadata(final @NotNull Identified identity, final @NotNull AgentOptions context) {
    assertDummyBackend(identity);
    return buildEnvironment(context);
  }

  @Override
  public @NotNull String getDisplayName(final @NotNull Identified identity) {
    assertDummyBackend(identity);
    return displayName();
  }

  @Override
  public @NotNull String getDescription(final @NotNull Identified identity) {
    assertDummyBackend(identity);
    return reasoningEffortLabel();
  }

  @Override
  public @NotNull SpeechInputHandler startSession(final @NotNull Identified identity, final @NotNull AgentConfig2 settings, final @NotNull Executor executor, final @NotNull ErrorReporter dialogHost) {
    assertDummyBackend(identity);
    return new DummyAiSettingsPanel(settings);
  }

  @Override
  public @NotNull AgentDeletePanel startSessionAsync(final @NotNull Identified identity, final @NotNull AgentConfig2 settings, final @NotNull Runnable setChanged) {
    assertDummyBackend(identity);
    return new ModelSettingsPanel2(settings, setChanged);
  }

  @Override
  public @NotNull ItemFilter getFilter() {
    return ItemFilter.IDENTITY;
  }

  @Override
  public @NotNull CommandLine loadAgents(final @NotNull List<OutputLine> lines) throws IOException {
    return AgentSupport.buildCommandLine(lines);
  }

  @Override
  public boolean matches(final @NotNull OutputLine line) {
    // This mapper claims no output line.
    return false;
  }

  @Override
  public @NotNull AgentRegistry map(final @NotNull Identified identity) {
    assertDummyBackend(identity);
    return this;
  }

  @Override
  public @NotNull ItemAcceptor acceptorFor(final @Nullable String commandName) {
    return AgentSupport.defaultAcceptor();
  }

  @Override
  public @Nullable String getIdOf(final @NotNull OutputLine line) {
    return AgentSupport.outputId(line);
  }

  @Override
  public @NotNull CommandLine resolve(final @NotNull CommandLine transcript, final @NotNull AgentRunStatus status) {
    return TranscriptItems.updateToolStatuses(transcript, status);
  }

  private @NotNull String displayName() {
    return "Dummy AI";
  }

  private @NotNull String reasoningEffortLabel() {
    return "Reasoning Effort";
  }

  private @NotNull Path instructionsFile(final @NotNull Path workDir) {
    return workDir.resolve("codex.md");
  }

  private void applyDefaults(final @NotNull AgentSession settings) {
    // Each of the three argument strings is replaced only when blank, while setEnabled(true) runs
    // regardless, so every register call leaves the backend enabled.
    if (settings.getExecutable() == null)
      settings.setExecutable(javaExecutable());
    if (settings.getNewArguments().isBlank())
      settings.setNewArguments(buildLaunchCommand(3_000));
    if (settings.getResumeArguments().isBlank())
      settings.setResumeArguments(buildLaunchCommand(3_000));
    if (settings.getCleanupArguments().isBlank())
      settings.setCleanupArguments(buildLaunchCommand(3_000));
    settings.setEnabled(true);
  }

  private @NotNull List<String> reasoningEfforts() {
    return reasoningEffortLevels;
  }

  // Prepends the helper's class location to the CLASSPATH of the launched process.
  private @NotNull Map<String, String> buildEnvironment(final @NotNull AgentOptions options) {
    // Absolute path of the location that holds DummyAiHelper, passed through Check.notNull before
    // it is converted.
    final String classesDir = FilePaths.getAbsolutePathString(Check.notNull(ClassLocator.getLocation(DummyAiHelper.class)));
    // On Windows this can return an existing key with different casing, such as "ClassPath", so
    // the returned map overrides that variable instead of adding a second one.
    final String classPathKey = findKeyIgnoreCase("CLASSPATH", options.getEnvironment());
    final String existing = options.getEnvironment().get(classPathKey);
    // Example on Unix: an existing "lib/a.jar" gives classesDir + ":lib/a.jar"; a null or blank
    // value gives classesDir alone.
    final String updated = existing == null || existing.isBlank()
                           ? classesDir
                           : classesDir + File.pathSeparator + existing;
    // Only the CLASSPATH entry is returned, not the whole environment.
    return Map.of(classPathKey, updated);
  }

  /**
   * With a delay of 3000 this builds "-Xms1m -Xmx64m " followed by the helper's fully qualified
   * class name and " --delay-millis 3000".
   */
  private static @NotNull String buildLaunchCommand(final long delayMillis) {
    final StringBuilder sb = new StringBuilder();
    appendJvmOptions(sb);
    sb.append(DummyAiHelper.class.getName());
    sb.append(" --delay-millis ").append(delayMillis);
    return sb.toString();
  }

  private static @NotNull AgentSession toSettings(final @NotNull AgentConfig2 settings) {
    // Downcast: a config that is not an AgentSession causes a ClassCastException.
    return (AgentSession) settings;
  }

  private static @NotNull Path javaExecutable() {
    // Uses the bin directory under the running JVM's java.home and picks java.exe on Windows.
    return Path.of(Settings.getSystemProperty("java.home"), "bin", Platform.isWindows() ? "java.exe" : "java");
  }

  private static void appendJvmOptions(final @NotNull StringBuilder sb) {
    // The trailing space separates these options from the class name appended next.
    sb.append("-Xms1m -Xmx64m ");
  }

  // Environment variable names are case-insensitive on Windows, so reuse the existing spelling there.
  private static @NotNull String findKeyIgnoreCase(final @NotNull String key, final @NotNull Map<String, String> environment) {
    if (Platform.isWindows()) {
      for (final String existing : environment.keySet()) {
        if (existing.equalsIgnoreCase(key))
          return existing;
      }
    }
    // On other platforms the key is returned as given.
    return key;
  }

  private static void assertDummyBackend(final @NotNull Identified identity) {
    // Reference comparison, so only the singleton itself passes.
    Check.isTrue(identity == instance);
  }
}
