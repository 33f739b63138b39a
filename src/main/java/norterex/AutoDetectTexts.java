/*
 * Maps each sandbox mode to the fixed id, title, heading, message, checkbox label and button label
 * that the confirmation dialog uses.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class AutoDetectTexts {
  @NotNull
  static AutoDetectDialogInfo describeMode(@NotNull final SandboxType mode) {
    // A switch expression with no default must cover every SandboxType constant, so adding a
    // constant requires a new case here.
    return switch (mode) {
      // Native Windows gets its own dialog id and a stronger warning, because in this mode
      // commands run without filesystem isolation or network restriction.
      case NATIVE_WINDOWS -> new AutoDetectDialogInfo(
        "sgAiClaudeAutoDetectNativeWindowsConfirm",
        "Claude Auto-Detection",
        "Allow Claude to run without a sandbox or firewall?",
        "NorteRex detected a native Windows Claude executable. The Claude Code sandbox is not supported on native Windows. Bash commands and their child processes will run without filesystem isolation, and *no firewall* will restrict their network access.\n\nTo let NorteRex run Claude *fully autonomously*, this configuration also operates without interactive permission prompts.\n\nIt is *highly recommended* to run Claude through WSL2, where NorteRex can apply filesystem and network isolation.",
        "I understand that Claude will run unrestricted and without a firewall",
        "Allow and Apply"
      );
      // These two modes share one dialog id and one set of texts, which only warn about running
      // without permission prompts.
      case NATIVE_UNIX, WSL_SANDBOX -> new AutoDetectDialogInfo(
        "sgAiClaudeAutoDetectConfirm",
        "Claude Auto-Detection",
        "Allow Claude to run without permission prompts?",
        "To let NorteRex run Claude *fully autonomously*, Claude needs to operate *without interactive permission requests*.\n\nThis configuration allows Claude to perform actions without asking for approval first. Sandboxing options can be configured, but in general we recommend running Claude in its own container for maximum isolation.",
        "I understand that Claude will run without interactive permission prompts",
        "Allow and Apply"
      );
    };
  }
}
