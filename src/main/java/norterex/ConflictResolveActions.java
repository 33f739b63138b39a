/*
 * Asks the user through a dialog whether to mark one conflicted file as resolved, then runs the
 * chosen command on the EditorListener. Both entry points can end in stageFile, and no dialog is
 * shown once the command runner is disposed.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class ConflictResolveActions implements ConflictActions {

  private static final Logger LOG = LoggerFactory.getLogger("norterex.conflictSolver");

  private final TreeKey repo;

  private final EditorListener commandRunner;

  public ConflictResolveActions(@NotNull final TreeKey repo,
      @NotNull final EditorListener commandRunner) {
    this.repo = repo;
    this.commandRunner = commandRunner;
  }

  @Override
  public void markResolved(boolean isDeleted, @NotNull final Runnable onMarked,
      @NotNull ErrorReporter callback) {
    // A disposed runner skips the dialog but still calls onMarked, so the caller's flow continues.
    if (commandRunner.isDisposed()) {
      onMarked.run();
      return;
    }

    final List<String> buttonLabels = new ArrayList<>();

    final int primaryButtonIndex;
    final String question;
    if (isDeleted) {
      buttonLabels.add("Remove");
      buttonLabels.add("Just " + ConflictTexts.markResolved());
      primaryButtonIndex = 0;
      question = "Do you want to mark the file for removal now?";
    } else {
      buttonLabels.add(ConflictTexts.markResolved());
      // -1 never matches a result, because negative results return early, so without deletion
      // there is no primary action.
      primaryButtonIndex = -1;
      question = "Do you want to mark the file as resolved?";
    }
    // Index of the last non-cancel button: 1 for a deleted file (Remove, Just mark resolved,
    // Cancel) and 0 otherwise (Mark resolved, Cancel).
    final int secondaryButtonIndex = buttonLabels.size() - 1;

    buttonLabels.add(ConflictTexts.cancel());

    final var confirmOpts =
        DialogFactory.createQuestion("sgConflictSolverMarkResolved", ConflictTexts.markResolved(), question,
            ConflictTexts.markResolvedHint(), buttonLabels, 0, callback);

    confirmOpts.onResult(opt -> {
      // A negative result returns without calling onMarked.
      if (opt < 0) {
        return;
      }

      if (opt == primaryButtonIndex) {
        // The removal choice runs a MarkResolvedCommand for this single file with true.
        commandRunner.execute(new MarkResolvedCommand(Collections.singletonList(repo), true));
      } else if (opt == secondaryButtonIndex) {
        stageFile(callback);
      }

      onMarked.run();
    });
  }

  @Override
  public void openExternalSolver(@NotNull ErrorReporter callback) {
    final ConfirmDialog dlg =
        new ConfirmDialog("sgConflictResolverExternalStarted", "External Conflict Solver",
            "Do you want to mark the file as resolved?",
            "The external conflict solver has been started. After you have resolved the conflict, you may now mark the file as resolved.",
            ConflictTexts.externalSolverConfirmLabel(), false, callback);

    dlg.show(new ExternalSolverCallback(this, callback));
  }

  final void stageFile(ErrorReporter callback) {
    if (commandRunner.isDisposed()) {
      // Staging is skipped with a warning once the runner is disposed.
      LOG.warn("CommandRunner is disposed; won't stage conflicted file '" + repo + "'.");
      return;
    }

    commandRunner.execute(new StageFileCommand(Collections.singletonList(repo), callback));
  }
}
