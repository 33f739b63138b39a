/*
 * Holds a Codex agent's launch settings (argument string, sandbox mode and working directory).
 * Each value is read once from the agent environment in the constructor and written back through
 * the inherited settings object when a setter changes it. The setters turn empty strings into
 * null, return early when nothing changed, and only then store the value, so each getter returns
 * an empty string rather than null. Whether the agent counts as installed, and whether any run
 * mode has arguments, both depend on the base class being usable and on the argument string not
 * being blank.
 */
package norterex;

import java.nio.file.Path;
import java.text.ParseException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CodexAgentRunner extends AgentConfig2 {

  private @Nullable String arguments;
  private @NotNull CodexSandboxMode sandboxing;
  private @Nullable String workingDirectory;

  CodexAgentRunner(
    @NotNull Identified id,
    @NotNull AgentManager2 agentManager,
    @NotNull AgentEnvironment agentEnvironment,
    @NotNull Path agentProfileDir
  ) {
    // The last constructor argument is true only when the environment holds an "executable"
    // setting.
    super(
      id,
      agentManager,
      agentEnvironment,
      agentProfileDir,
      SettingsAccess.get("executable", agentEnvironment) != null
    );

    arguments = Strings.emptyToNull(agentEnvironment.getString("arguments", null));
    // A missing or unrecognised sandboxing key falls back to WRITE_RESTRICTED_NO_NETWORK through
    // fromKey.
    sandboxing = CodexSandboxMode.fromKey(agentEnvironment.getString("sandboxing", null));
    workingDirectory = Strings.emptyToNull(agentEnvironment.getString("workingDirectory", null));
  }

  @Override
  public boolean isInstalled() {
    // An argument string of only spaces counts as not installed, because getArguments turns null
    // into "" and isBlank rejects both.
    return super.isUsable() && !getArguments().isBlank();
  }

  @Override
  public boolean hasArguments(@NotNull RunMode mode) {
    // The mode is ignored, so new and resumed runs report the same answer.
    return isInstalled();
  }

  @Override
  public boolean usesExecutionBranch(@NotNull RunMode mode) throws ParseException {
    // Looks for agentExecutionBranch among the variables parsed from the argument string; a
    // ParseException from that parse reaches the caller.
    return JsonUtils.parseVariables(getArguments())
      .contains("agentExecutionBranch");
  }

  @Override
  public @NotNull String getNewArguments() {
    return getArguments();
  }

  @Override
  public @NotNull String getResumeArguments() {
    return getArguments();
  }

  @NotNull String getArguments() {
    return Strings.nullToEmpty(arguments);
  }

  void setArguments(@Nullable String arguments) {
    // The value is normalised before the comparison, so replacing null with "" neither counts as a
    // change nor triggers a settings write.
    arguments = Strings.emptyToNull(arguments);
    if (Objects.equals(this.arguments, arguments)) {
      return;
    }

    this.arguments = arguments;
    SettingsAccess.set("arguments", arguments, settings);
  }

  @NotNull CodexSandboxMode getSandboxing() {
    return sandboxing;
  }

  void setSandboxing(@NotNull CodexSandboxMode sandboxing) {
    Objects.requireNonNull(sandboxing);
    if (this.sandboxing == sandboxing) {
      return;
    }

    this.sandboxing = sandboxing;
    // Stores the key rather than the constant name, which is the form fromKey reads back in the
    // constructor.
    settings.setString("sandboxing", sandboxing.getKey());
  }

  @NotNull String getWorkingDirectory() {
    return Strings.nullToEmpty(workingDirectory);
  }

  void setWorkingDirectory(@Nullable String workingDirectory) {
    workingDirectory = Strings.emptyToNull(workingDirectory);
    if (Objects.equals(this.workingDirectory, workingDirectory)) {
      return;
    }

    this.workingDirectory = workingDirectory;
    SettingsAccess.set("workingDirectory", workingDirectory, settings);
  }
}
