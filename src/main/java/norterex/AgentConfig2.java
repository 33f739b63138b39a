/*
 * Holds one agent type's settings, kept in its own settings node: enabled flag, executable,
 * cleanup arguments, background and worktree flags, presets and global prompts. The constructor
 * reads the scalar values into fields once, and every setter writes the field and the node
 * together, skipping the write when nothing changed. Presets are the main logic. `getPresets`
 * rebuilds the stored "presets" list against the model entries from `settingsStore`, repairing or
 * rewriting it when it is inconsistent. The other preset operations call it first, so the stored
 * list lines up one to one with the returned presets before they index into it.
 */
package norterex;

import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-agent-type configuration: executable, cleanup arguments, presets and global prompts,
 * all stored in one settings node.
 */
public abstract class AgentConfig2 {
  private final @NotNull Identified agentType;
  private final @NotNull AgentManager2 settingsStore;
  /**
   * The agent's own settings node; preset entries live in its "presets" list and prompts in its
   * "globalPrompts" list.
   */
  protected final @NotNull AgentEnvironment settings;
  private final @NotNull Path configDir;
  private boolean enabled;
  private @Nullable Path executable;
  private @Nullable String cleanupArguments;
  private boolean runInBackground;
  /**
   * Defaults to {@code true}.
   */
  private boolean useManagedWorktree;

  protected AgentConfig2(
      final @NotNull Identified agentType,
      final @NotNull AgentManager2 settingsStore,
      final @NotNull AgentEnvironment settings,
      final @NotNull Path configDir,
      final boolean defaultEnabled)
  {
    this.agentType = Check.notNull(agentType);
    this.settingsStore = Check.notNull(settingsStore);
    this.settings = Check.notNull(settings);

    // These keys are dropped from the agent-level node before anything is read. Model, effort,
    // tier and context window are only kept per preset entry and per prompt entry.
    settings.remove("model");
    settings.remove("reasoningEffort");
    settings.remove("serviceTier");
    settings.remove("contextWindow");

    this.configDir = Check.notNull(configDir);

    this.executable = SettingsAccess.getPath("executable", settings);
    // An empty stored string is held as null, so `getCleanupArguments` and `setCleanupArguments`
    // treat "" and null as the same value.
    this.cleanupArguments = Strings.emptyToNull(settings.getString("cleanupArguments", null));
    this.runInBackground = settings.getBoolean("runInBackground", false);
    this.useManagedWorktree = settings.getBoolean("useManagedWorktree", true);
    // `defaultEnabled` applies only when the node has no "enabled" value yet.
    this.enabled = settings.getBoolean("enabled", defaultEnabled);
  }

  public abstract @NotNull String getNewArguments();

  public abstract boolean hasArguments(final @NotNull RunMode ignoredRunMode);

  public abstract @NotNull String getResumeArguments();

  public abstract boolean isInstalled();

  public abstract boolean usesExecutionBranch(final @NotNull RunMode ignoredRunMode) throws ParseException;

  public @NotNull Identified getType() {
    return agentType;
  }

  /**
   * Saving re-registers this instance with `settingsStore` under its agent type, the same call
   * `AgentSessionStore.getAgent` makes on first creation.
   */
  public void save() {
    settingsStore.register(agentType, this);
  }

  public @NotNull Path getConfigDir() {
    return configDir;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(final boolean enabled) {
    // Returning early on an equal value avoids writing an unchanged value into the node.
    if (this.enabled == enabled) {
      return;
    }

    this.enabled = enabled;
    settings.setBoolean("enabled", enabled);
  }

  protected final boolean isUsable() {
    // Both conditions must hold: an enabled agent with no executable set is not usable.
    return enabled && executable != null;
  }

  public @Nullable Path getExecutable() {
    return executable;
  }

  public void setExecutable(final @Nullable Path executable) {
    if (Objects.equals(this.executable, executable)) {
      return;
    }

    this.executable = executable;
    SettingsAccess.setPath("executable", executable, settings);
  }

  public @NotNull String getCleanupArguments() {
    return Strings.nullToEmpty(cleanupArguments);
  }

  public void setCleanupArguments(final @Nullable String cleanupArguments) {
    // Normalising first means that changing from null to "" is a no-op and writes nothing.
    final String normalized = Strings.emptyToNull(cleanupArguments);
    if (Objects.equals(this.cleanupArguments, normalized)) {
      return;
    }

    this.cleanupArguments = normalized;
    SettingsAccess.setString("cleanupArguments", normalized, settings);
  }

  public @NotNull List getReasoningEfforts() {
    return settingsStore.getAgents(agentType);
  }

  public @NotNull List getModelNames() {
    // Lists each distinct model in preset order. For presets using models a, b, a it returns [a,
    // b].
    return ((List<Preset>) getPresets()).stream()
        .map(preset -> Check.notNull(preset.getSettings().getModel()))
        .distinct()
        .toList();
  }

  public @NotNull List getServiceTiers() {
    return settingsStore.getSessions(agentType);
  }

  public @NotNull List getContextWindowOptions() {
    return settingsStore.getHistory(agentType);
  }

  public @NotNull String resolveModel(final @Nullable String suggestedModel) {
    final String model = settingsStore.getValue(agentType, suggestedModel);
    return model != null
        ? model
        : Check.notNull(getDefaultPreset().getSettings().getModel());
  }

  public @NotNull Set getKnownOptionKeys() {
    // Starts from the fixed keys in `AgentSessionStore` and lets `settingsStore` add this agent
    // type's keys in place. Insertion order is kept until the immutable copy is taken.
    final Set keys = new LinkedHashSet<>(AgentSessionStore.getExcludedKeys());
    settingsStore.setFlags(agentType, keys);
    return Set.copyOf(keys);
  }

  public @Nullable String resolveServiceTier(final @Nullable String suggestedServiceTier) {
    // With no service tiers offered for this agent type, any suggestion resolves to null;
    // otherwise `settingsStore` normalises it.
    return getServiceTiers().isEmpty()
        ? null
        : settingsStore.normalize2(agentType, suggestedServiceTier);
  }

  public @NotNull Preset getDefaultPreset() {
    return Preset.findDefault(getPresets());
  }

  public void setDefaultPresetIndex(final int index) {
    // `getPresets` runs first so that the stored list has been repaired and matches the preset
    // indices the caller sees. Only then is `index` applied to the stored entries.
    settings.batch(() -> {
      getPresets();

      markDefault(Check.notNull(settings.getList("presets")).getItems(), index);
      return null;
    });
  }

  public @NotNull List getPresets() {
    // The whole check-and-repair runs inside one `settings.batch`, so a rewrite of the list
    // happens as a single change.
    return Check.notNull(settings.batch(() -> {
      final List<ModelEntry> models = settingsStore.getFiles(agentType);

      // The result is unused; the call enforces that exactly one model entry is flagged default.
      Preset.findDefault(models);
      Set modelIds = new HashSet<>();
      for (final ModelEntry model : models) {
        Check.that(!model.getId().isBlank());
        Check.that(!model.getName().isBlank() && isValidSettings(model.getSettings()));
        modelIds.add(model.getId());
      }

      final ConfigList presetSettings = settings.getList("presets");
      if (presetSettings != null) {
        // Entries that reference a model id no longer offered are dropped. Named entries carry no
        // "id" and are untouched here.
        presetSettings.removeIf(profileSettings -> profileSettings.contains("id")
            && !modelIds.contains(profileSettings.getString("id", null)));
      }
      // An absent or emptied list is regenerated from the model entries alone.
      if (presetSettings == null || presetSettings.isEmpty()) {
        return writePresets(models);
      }

      final List<AgentEnvironment> profileSettings = presetSettings.getItems();
      // The first entry flagged default wins; if none is flagged, the first entry becomes default.
      // For entries [a, X(default), Y(default)] this gives index 1, and `markDefault` below then
      // clears Y's flag.
      int defaultIndex = 0;
      for (int index = 0; index < profileSettings.size(); index++) {
        if (profileSettings.get(index).getBoolean("default", false)) {
          defaultIndex = index;
          break;
        }
      }

      List presets = new ArrayList<>();
      for (int index = 0; index < profileSettings.size(); index++) {
        final Preset preset = parsePreset(
            profileSettings.get(index),
            models,
            index == defaultIndex);
        if (preset == null) {
          // A single unparsable entry discards the whole stored list, named presets included, and
          // rebuilds it from the model entries.
          return writePresets(models);
        }

        presets.add(preset);
      }

      // Writes back so that exactly the chosen entry carries "default", keeping the stored flags
      // consistent with the returned presets.
      markDefault(profileSettings, defaultIndex);
      return List.copyOf(presets);
    }));
  }

  public @Nullable NamedPreset findPreset(final @NotNull EditRequest requested) {
    // Both sides are normalised before comparing, so a missing model or reasoning effort matches
    // the default preset's values. Only named presets are matched; model entries are never
    // returned.
    final EditRequest normalized = normalize(requested);
    for (final Preset preset : (List<Preset>) getPresets()) {
      if (preset instanceof final NamedPreset namedPreset
          && normalized.equals(normalize(namedPreset.getSettings())))
      {
        return namedPreset;
      }
    }

    return null;
  }

  public boolean addPreset(final @NotNull String name, final @NotNull EditRequest requestedSettings) {
    final String baseName = name.strip();
    if (baseName.isEmpty()) {
      return false;
    }

    return Check.notNull(settings.batch(() -> {
      final EditRequest effective = normalize(requestedSettings);
      // Rejects settings that fail validation, as well as settings identical to an existing named
      // preset.
      if (!isValidSettings(effective) || findPreset(effective) != null) {
        return false;
      }

      // Names are compared case-insensitively after stripping. With "fast" and "Fast (2)" already
      // present, adding "Fast" yields "Fast (3)".
      final Set usedNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
      for (final Preset preset : (List<Preset>) getPresets()) {
        usedNames.add(preset.getName().strip());
      }

      // append " (2)", " (3)", ... until the name is unique
      String finalName = baseName;
      for (int suffix = 2; usedNames.contains(finalName); suffix++) {
        finalName = baseName + " (" + suffix + ")";
      }

      // The new entry is appended last without a "default" flag, so the current default is kept.
      final AgentEnvironment presetSettings = settings.getOrCreateList("presets").add();
      presetSettings.setString("name", finalName);
      presetSettings.setString("model", Check.notNull(effective.getModel()));
      SettingsAccess.setString("reasoningEffort", effective.getReasoningEffort(), presetSettings);
      SettingsAccess.setString("serviceTier", effective.getServiceTier(), presetSettings);
      SettingsAccess.setInteger("contextWindow", effective.getContextWindow(), presetSettings);
      return true;
    }));
  }

  public void removePreset(final int index) {
    settings.batch(() -> {
      // The leading `getPresets` aligns stored entries with preset indices. The trailing one
      // revalidates the list after removal.
      getPresets();

      final ConfigList presetSettings = Check.notNull(settings.getList("presets"));
      final List<AgentEnvironment> profileSettings = presetSettings.getItems();
      Check.that(index >= 0 && index < profileSettings.size());
      // The default preset cannot be removed, so the list always keeps a default.
      Check.that(!profileSettings.get(index).getBoolean("default", false));
      presetSettings.remove(profileSettings.get(index));

      getPresets();
      return null;
    });
  }

  /**
   * Rewrites the stored order so that model entries come first, in the order `settingsStore` lists
   * the models, followed by named presets in their current order.
   */
  public void savePresets() {
    settings.batch(() -> {
      final List<Preset> presets = getPresets();
      final ConfigList presetSettings = Check.notNull(settings.getList("presets"));
      final List<AgentEnvironment> profileSettings = presetSettings.getItems();
      final Map<String, AgentEnvironment> modelSettings = new HashMap<>();
      final List namedSettings = new ArrayList<>();
      for (int index = 0; index < presets.size(); index++) {
        final Preset preset = presets.get(index);
        // Indexing the stored entries by preset index relies on `getPresets` having just produced
        // presets one to one with those entries.
        final AgentEnvironment profile = profileSettings.get(index);
        if (preset instanceof final ModelEntry model)
        {
          // When two entries share a model id, the first one is kept unless a later one is the
          // default, so the default flag survives the reordering.
          if (preset.isDefault() || !modelSettings.containsKey(model.getId())) {
            modelSettings.put(model.getId(), profile);
          }
        } else {
          namedSettings.add(profile);
        }
      }

      final List profiles = new ArrayList<>();
      for (final ModelEntry model : settingsStore.getFiles(agentType)) {
        AgentEnvironment profile = modelSettings.get(model.getId());
        if (profile == null) {
          // A model with no stored entry gets a fresh entry holding only its id.
          profile = presetSettings.add();
          profile.setString("id", model.getId());
        }
        profiles.add(profile);
      }

      profiles.addAll(namedSettings);
      presetSettings.setItems(profiles);
      // Re-runs validation on the rebuilt list so that its default flag is made consistent again.
      getPresets();
      return null;
    });
  }

  public void setRunInBackground(final boolean runInBackground) {
    if (this.runInBackground == runInBackground) {
      return;
    }

    this.runInBackground = runInBackground;
    settings.setBoolean("runInBackground", runInBackground);
  }

  public boolean isUseManagedWorktree() {
    return useManagedWorktree;
  }

  public void setUseManagedWorktree(final boolean useManagedWorktree) {
    if (this.useManagedWorktree == useManagedWorktree) {
      return;
    }

    this.useManagedWorktree = useManagedWorktree;
    settings.setBoolean("useManagedWorktree", useManagedWorktree);
  }

  public @NotNull List getGlobalPrompts() {
    // An absent list means no prompts; an empty list is never stored, because `toggleGlobalPrompt`
    // removes it.
    final ConfigList promptSettings = settings.getList("globalPrompts");
    if (promptSettings == null) {
      return List.of();
    }

    final List prompts = new ArrayList<>();
    promptSettings.forEach(profileSettings -> prompts.add(new ReplyRequest(
        Check.notNull(profileSettings.getString("prompt", null)),
        new EditRequest(
            Strings.emptyToNull(profileSettings.getString("model", null)),
            Strings.emptyToNull(profileSettings.getString("reasoningEffort", null)),
            Strings.emptyToNull(profileSettings.getString("serviceTier", null)),
            SettingsAccess.getInteger("contextWindow", profileSettings)
        )
    )));
    return List.copyOf(prompts);
  }

  public void toggleGlobalPrompt(final @NotNull ReplyRequest settings) {
    final ConfigList promptSettings = this.settings.getOrCreateList("globalPrompts");

    // Prompts are identified by their text alone. Toggling a prompt that is already stored removes
    // it regardless of its other settings.
    final AgentEnvironment existing = promptSettings.find("prompt", settings.getPrompt());
    if (existing != null) {
      promptSettings.remove(existing);

      if (promptSettings.isEmpty()) {
        // The list node itself is removed once it becomes empty, instead of storing an empty list.
        this.settings.remove("globalPrompts");
      }
    } else {
      final AgentEnvironment settings2 = promptSettings.add();
      settings2.setString("prompt", settings.getPrompt());
      SettingsAccess.setString("model", Strings.emptyToNull(settings.getSettings().getModel()), settings2);
      SettingsAccess.setString(
          "reasoningEffort",
          Strings.emptyToNull(settings.getSettings().getReasoningEffort()),
          settings2);
      SettingsAccess.setString("serviceTier", Strings.emptyToNull(settings.getSettings().getServiceTier()), settings2);
      SettingsAccess.setInteger("contextWindow", settings.getSettings().getContextWindow(), settings2);
    }
  }

  /**
   * Fills in defaults for the comparisons in `findPreset` and `addPreset`. For example, (null, "
   * high ", "", 0) becomes (default model, "high", null, 0) when context-window options exist, and
   * (default model, "high", null, null) when they do not.
   */
  public @NotNull EditRequest normalize(final @NotNull EditRequest requested) {
    final EditRequest defaultPreset = getDefaultPreset().getSettings();
    final String reasoningEffort =
        Strings.emptyToNull(Strings.trim(requested.getReasoningEffort(), " \t\r\n", true, true));
    final String serviceTier =
        Strings.emptyToNull(Strings.trim(requested.getServiceTier(), " \t\r\n", true, true));

    return new EditRequest(
        requested.getModel() != null ? requested.getModel() : defaultPreset.getModel(),
        reasoningEffort != null ? reasoningEffort : defaultPreset.getReasoningEffort(),
        serviceTier != null ? resolveServiceTier(serviceTier) : null,
        getContextWindowOptions().size() > 0 ? requested.getContextWindow() : null
    );
  }

  /**
   * Returns null for any entry that does not have exactly one of two shapes; the caller then
   * rewrites the list. An "id" entry may hold only "id" and "default" and must name a current
   * model. A named entry may hold only the six listed keys.
   */
  private @Nullable Preset parsePreset(
      final @NotNull AgentEnvironment presetSettings,
      final @NotNull List models,
      final boolean defaultPreset)
  {
    final Map keyToValue = presetSettings.toMap();
    // A "default" value of any type other than Boolean invalidates the entry.
    if (keyToValue.containsKey("default") && !(keyToValue.get("default") instanceof Boolean)) {
      return null;
    }

    if (keyToValue.containsKey("id")) {
      final String id = presetSettings.getString("id", null);
      if (id == null || !Set.of("id", "default").containsAll(keyToValue.keySet()))
      {
        return null;
      }

      for (final ModelEntry model : (List<ModelEntry>) models) {
        if (id.equals(model.getId())) {
          // A model entry takes its settings from the current model, and its default flag comes
          // from the stored position rather than from the model.
          return new ModelEntry(id, model.getSettings(), defaultPreset);
        }
      }
      return null;
    }

    if (!Set.of("name", "model", "reasoningEffort", "serviceTier", "contextWindow", "default")
        .containsAll(keyToValue.keySet()))
    {
      return null;
    }

    final String name = presetSettings.getString("name", null);
    final String modelName = presetSettings.getString("model", null);
    final String reasoningEffort = presetSettings.getString("reasoningEffort", null);
    final String serviceTier = presetSettings.getString("serviceTier", null);
    // A present "serviceTier" that does not read back as a string is rejected.
    if (name == null
        || name.isBlank()
        || keyToValue.containsKey("serviceTier")
        && serviceTier == null)
    {
      return null;
    }

    // A service tier is accepted only when it is non-blank and this agent type offers tiers at
    // all.
    if (serviceTier != null && (serviceTier.isBlank() || getServiceTiers().isEmpty()))
    {
      return null;
    }

    final Integer contextWindow;
    if (keyToValue.containsKey("contextWindow")) {
      final Object value = keyToValue.get("contextWindow");
      // Only integral numbers are accepted, and they must lie in 1..Integer.MAX_VALUE. A stored
      // 3000000000 or 0 is rejected.
      if (!(value instanceof Integer) && !(value instanceof Long)) {
        return null;
      }

      final long contextWindowLong = ((Number) value).longValue();
      if (contextWindowLong <= 0 || contextWindowLong > Integer.MAX_VALUE) {
        return null;
      }

      contextWindow = (int) contextWindowLong;
    } else {
      contextWindow = null;
    }

    final EditRequest settings = new EditRequest(
        modelName,
        reasoningEffort,
        serviceTier != null ? resolveServiceTier(serviceTier) : null,
        contextWindow
    );
    if (!isValidSettings(settings)) {
      return null;
    }

    return new NamedPreset(name, settings, defaultPreset);
  }

  /**
   * Model must be non-blank. Reasoning effort is required and must be one that `settingsStore`
   * offers. Service tier is optional but must be offered if set. Context window is optional, and
   * if set it needs offered options and a positive value.
   */
  private boolean isValidSettings(final @NotNull EditRequest settings) {
    return settings.getModel() != null
           && !settings.getModel().isBlank()
           && settings.getReasoningEffort() != null
           && getReasoningEfforts().contains(settings.getReasoningEffort())
           && (settings.getServiceTier() == null || getServiceTiers().contains(settings.getServiceTier()))
           && (settings.getContextWindow() == null
               || getContextWindowOptions().size() > 0
               && settings.getContextWindow() > 0);
  }

  /**
   * Replaces the whole stored list with one id-only entry per model, copying each model's default
   * flag. Any named presets are lost.
   */
  private @NotNull List writePresets(final @NotNull List models) {
    settings.remove("presets");
    final ConfigList presetSettings = settings.getOrCreateList("presets");
    for (final ModelEntry model : (List<ModelEntry>) models) {
      final AgentEnvironment profileSettings = presetSettings.add();
      profileSettings.setString("id", model.getId());
      if (model.isDefault()) {
        profileSettings.setBoolean("default", true);
      }
    }

    return List.copyOf(models);
  }

  /**
   * Leaves exactly one entry flagged "default" and removes the key from all others. `defaultIndex`
   * must be within the list.
   */
  private static void markDefault(final @NotNull List profileSettings, final int defaultIndex) {
    Check.that(defaultIndex >= 0 && defaultIndex < profileSettings.size());

    for (int index = 0; index < profileSettings.size(); index++) {
      final AgentEnvironment profile = (AgentEnvironment) profileSettings.get(index);
      if (index == defaultIndex) {
        profile.setBoolean("default", true);
      } else {
        profile.remove("default");
      }
    }
  }
}
