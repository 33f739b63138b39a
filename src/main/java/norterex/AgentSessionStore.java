/*
 * Keeps one `AgentConfig2` per agent type, created lazily and cached, and decides which types to
 * suggest for auto-detection. Under the "autoDetection" child, "ignored" suppresses a type
 * permanently and "dismissed" holds a timestamp that suppresses it for a week. A type is suggested
 * only when its config has no executable.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class AgentSessionStore {

  private static final PropDescBase propDesc = new PromptHistoryMaxCountSetting();
  /**
   * Seeds `AgentConfig2.getKnownOptionKeys`, which adds each agent type's own keys to this set.
   */
  private static final Set excludedKeys = Set.of(
      "repositoryRootPath",
      "model",
      "reasoningEffort",
      "sessionId",
      "environmentId",
      "agentConfigDir",
      "launcherAgentHomeDir",
      "agentExecutionBranch");

  private final @NotNull AgentLookup agentTypes;
  private final @NotNull AgentManager2 settingsStore;
  private final AgentEnvironment settings;
  private final @NotNull Path configDir;

  private final @NotNull Map agentsByType = new LinkedHashMap<>();

  /**
   * Returns whether {@code nodeKey} refers to the agent config directory or the
   * launcher agent home directory.
   */
  public static boolean isAgentDirKey(final @NotNull String nodeKey) {
    // Matches the quoted key name anywhere inside `nodeKey`, so it works on serialized keys that
    // embed the name.
    return nodeKey.contains(JsonUtils.quote("agentConfigDir"))
        || nodeKey.contains(JsonUtils.quote("launcherAgentHomeDir"));
  }

  /**
   * Returns whether an argument template uses the agent config directory or the launcher agent home directory.
   */
  static boolean usesAgentConfigDir(final @NotNull String template) {
    return template.contains(JsonUtils.placeholder("agentConfigDir"))
        || template.contains(JsonUtils.placeholder("launcherAgentHomeDir"));
  }

  public static int maxQueuedPrompts() {
    return propDesc.getValue();
  }

  static @NotNull Set getExcludedKeys() {
    return AgentSessionStore.excludedKeys;
  }

  public AgentSessionStore(
      final @NotNull AgentLookup agentTypes,
      final @NotNull AgentManager2 settingsStore,
      final @NotNull AgentEnvironment settings,
      final @NotNull Path configDir)
  {
    this.agentTypes = agentTypes;
    this.settingsStore = settingsStore;
    this.settings = settings;
    this.configDir = configDir;
  }

  public @NotNull List findAutoDetected(final long now) {
    List detected = new ArrayList<>();
    for (final Identified type : agentTypes.getAll()) {
      if (isDetectable(type, now)) {
        detected.add(type);
      }
    }

    return List.copyOf(detected);
  }

  public boolean isDetectable(final @NotNull Identified type, final long now) {
    AgentEnvironment autoDetectionSettings = settings.getChild("autoDetection");
    AgentEnvironment ignoredSettings = autoDetectionSettings != null
        ? autoDetectionSettings.getChild("ignored")
        : null;
    // A permanent ignore is checked before the time-limited dismissal.
    if (ignoredSettings != null && ignoredSettings.getBoolean(type.getId(), false)) {
      return false;
    }

    AgentEnvironment dismissedSettings = autoDetectionSettings != null
        ? autoDetectionSettings.getChild("dismissed")
        : null;
    if (dismissedSettings != null && dismissedSettings.contains(type.getId())) {
      long dismissedAt = dismissedSettings.getLong(type.getId(), 0L);
      // dismissed less than a week ago
      if (now >= dismissedAt && now - dismissedAt < 7 * 24 * 60 * 60_000L) {
        return false;
      }
    }

    // Calling `getAgent` here creates and caches the config if it was not loaded yet.
    return getAgent(type).getExecutable() == null;
  }

  public void dismiss(final @NotNull Identified type, final long now) {
    settings
        .getOrCreateChild("autoDetection")
        .getOrCreateChild("dismissed")
        .setLong(type.getId(), now);
  }

  public void ignore(final @NotNull Identified type) {
    settings
        .getOrCreateChild("autoDetection")
        .getOrCreateChild("ignored")
        .setBoolean(type.getId(), true);
  }

  public @NotNull AgentConfig2 getAgentConfig(final @NotNull Identified type) {
    return getAgent(type);
  }

  public @NotNull AgentConfig2 getAgent(final @NotNull Identified type) {
    // The cache is keyed by type, so each type is built and registered once per store instance.
    AgentConfig2 config = (AgentConfig2) agentsByType.get(type);
    if (config == null) {
      config = settingsStore.createSession(
          type,
          settingsStore.loadConfig(type, settings),
          settingsStore.resolvePath(type, configDir));
      settingsStore.register(type, config);
      // Called for its side effect: on first load, the stored preset list is validated and
      // repaired before anyone uses the config.
      config.getPresets();

      agentsByType.put(type, config);
    }

    return config;
  }

  /** Whether the agent views are offered: some agent is installed. */
  public boolean isAgentModeEnabled() {
    for (final Identified type : agentTypes.getAll()) {
      // Each check loads the agent's config if needed. The search stops at the first installed
      // type.
      if (getAgent(type).isInstalled()) {
        return true;
      }
    }

    return false;
  }

  public @NotNull List getInstalledAgents() {
    List installed = new ArrayList<>();
    for (final Identified type : agentTypes.getAll()) {
      if (getAgent(type).isInstalled()) {
        installed.add(type);
      }
    }

    return List.copyOf(installed);
  }
}
