/*
 * Asks the user, in a confirmation dialog parented on owner, to allow Codex to run without
 * permission prompts before a detected setup is applied. The two Runnables are wrapped in a
 * ConsentHandler, so confirming runs onConfirm and cancelling runs onCancel. The dialog text
 * requires the user to acknowledge that Codex will act without approval.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class CodexAutoDetectDialog {

    static void confirmAutonomousRun(@NotNull ErrorReporter owner, @NotNull Runnable onConfirm, @NotNull Runnable onCancel) {
        if (owner == null) throwNullArgument(0);
        if (onConfirm == null) throwNullArgument(1);
        if (onCancel == null) throwNullArgument(2);
        ConfirmDialog dialog = new ConfirmDialog("sgAiCodexAutoDetectConfirm", "Codex Auto-Detection", "Allow Codex to run without permission prompts?",
            "To let NorteRex run Codex *fully autonomously*, Codex needs to operate *without interactive permission requests*.\n\n" +
                "This configuration allows Codex to perform actions without asking for approval first. " +
                "Sandboxing options can be configured, but in general we recommend running Codex in its own container for maximum isolation.",
            "I understand that Codex will run without interactive permission prompts", "Allow and Apply", true, owner);
        // The message marks emphasis with asterisks, so it is given a MarkupParser and the default
        // link actions before being shown.
        dialog.setMessageMarkup(new MarkupParser(), LinkActions.DEFAULT);
        dialog.show();
        dialog.setCallback(new ConsentHandler(onConfirm, onCancel));
    }

    private static void throwNullArgument(int n) {
        // Codes 0, 1 and 2 are the positions of owner, onConfirm and onCancel, and each raises
        // IllegalArgumentException naming that position.
        Object[] objArr = new Object[1];
        switch (n) {
        case 1:
            objArr[0] = "1";
            break;
        case 2:
            objArr[0] = "2";
            break;
        default:
            objArr[0] = "0";
            break;
        }

        String str = String.format("Argument %s for @NotNull parameter must not be null", objArr);
        throw new IllegalArgumentException(str);
    }
}
