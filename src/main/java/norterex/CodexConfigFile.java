/*
 * Ties the ai.yml file in a configuration directory to two views over its loaded configuration: AI
 * settings and an agent session store. The static factory only resolves the file name. The
 * constructor lets the base class set up the configuration first and then builds both views on it,
 * so neither view can be created before super has run.
 */
package norterex;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The {@code ai.yml} configuration file with the AI settings and the agent session store.
 */
public final class CodexConfigFile extends ConfigFileBase {
  private final @NotNull AiSettings settingsStore;
  private final @NotNull AgentSessionStore sessionStore;

  public static CodexConfigFile create(
    @NotNull Path configDirectory,
    ConfigFormat configFormat,
    @NotNull Set groupAttrs,
    @NotNull AgentRunRegistry supervisor
  ) {
    return new CodexConfigFile(
      configDirectory.resolve("ai.yml"),
      configFormat,
      groupAttrs,
      supervisor
    );
  }

  private CodexConfigFile(
    Path configFile,
    ConfigFormat configFormat,
    Set groupAttrs,
    @NotNull AgentRunRegistry supervisor
  ) {
    super(
      configFile,
      configFormat,
      null,
      groupAttrs
    );

    // The factory always passes a child of the configuration directory, so the parent exists;
    // requireNonNull fails fast if a parentless path ever reaches here.
    Path configDirectory = Objects.requireNonNull(configFile.getParent());
    settingsStore = new AiSettings(configuration);
    // The same registry object fills two constructor roles of the session store.
    sessionStore = new AgentSessionStore(supervisor, supervisor, configuration, configDirectory);
  }

  public @NotNull AiSettings getSettingsStore() {
    return settingsStore;
  }

  public @NotNull AgentSessionStore getSessionStore() {
    return sessionStore;
  }
}
