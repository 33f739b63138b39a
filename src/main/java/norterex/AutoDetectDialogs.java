/*
 * Shows a confirmation dialog whose texts depend on the sandbox mode, and passes the user's answer
 * to one of two runnables through a ConfirmationRunnables callback.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class AutoDetectDialogs {
  static void runWithConfirmation(@NotNull final SandboxType mode,
                                  @NotNull final ErrorReporter errorReporter,
                                  @NotNull final Runnable confirmAction,
                                  @NotNull final Runnable cancelAction) {
    final AutoDetectDialogInfo info = AutoDetectTexts.describeMode(mode);
    final ConfirmDialog dialog = new ConfirmDialog(
      info.getId(),
      info.getTitle(),
      info.getHeading(),
      info.getMessage(),
      info.getCheckboxLabel(),
      info.getButtonLabel(),
      true,
      errorReporter
    );
    // The message is parsed as markup so that its asterisk emphasis and links render.
    dialog.setMessageMarkup(new MarkupParser(), LinkActions.DEFAULT);
    dialog.show();
    dialog.setCallback(new ConfirmationRunnables(confirmAction, cancelAction));
  }
}
