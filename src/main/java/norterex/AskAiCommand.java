/*
 * Workflow step named "ask-ai" that turns the entry's "prompt" attribute into a PromptText
 * payload. When the entry reaches a terminal state, a restart request opens the result dialog
 * instead.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

final class AskAiCommand implements WorkflowHandler {
   @NotNull
   private final GitContext context;
   @NotNull
   private final ErrorReporter progress;

   AskAiCommand(@NotNull GitContext context, @NotNull ErrorReporter progress) {
      this.context = context;
      this.progress = progress;
   }

   @Override
   @NotNull
   public String getName() {
      return "ask-ai";
   }

   @Override
   public Object handle(@NotNull WorkflowEntry entry) throws IOException {
      // A null or empty prompt fails the step with an IOException.
      String prompt = entry.getScope().getAttributes().get("prompt");
      if (prompt != null && !prompt.isEmpty()) {
         return new PromptText(prompt);
      } else {
         throw new IOException("Missing prompt");
      }
   }

   @Override
   public boolean isRestartable(@NotNull WorkflowEntry entry) {
      // Non-terminal entries are not restartable. Terminal ones show the dialog and report true.
      if (!entry.getState().isTerminal()) {
         return false;
      } else {
         PromptText promptText = (PromptText)Check.notNull(entry.getPayload());
         // Warns when the prompt text lacks the gitDiff variable, since the commit's diff then
         // never reached the model.
         String warning = !promptText.getText().contains(PromptVariables.variable("gitDiff")) ? "Warning! The commit's diff was not part of the prompt." : null;
         (new AskAiResultDialog("Ask AI", entry.getScope().getAttributes().getMessage(), warning, this.context, this.progress)).show();
         return true;
      }
   }
}
