/*
 * Static helpers that show the Agent session deletion confirmations, report preparation and
 * cleanup failures through ErrorDialogs, and build the background task that removes managed
 * worktrees. createCleanupAction must be called on the EDT. Its returned task deletes each
 * removable entry's path through the WorktreeManager, then runs the detach and completion
 * callbacks. Only after that does it report the failures collected in the CleanupRequest, whose
 * targets formatTargetList condenses into a short message.
 */
package norterex;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AgentDeleteDialogs {
  /**
   * Create the confirmation operation for Agent session deletion.
   */
  @NotNull
  public static AgentDeleteOperation newAgentDeleteOperation(
    final @NotNull ErrorReporter errorReporter,
    final int sessionCount,
    final boolean showCheckbox,
    final boolean defaultFilesEnabled
  ) {
    final AgentDeleteOperation operation = new AgentDeleteOperation(
      errorReporter,
      sessionCount,
      showCheckbox,
      defaultFilesEnabled
    );

    // show is called before returning, so callers receive an operation that has already been
    // displayed and query it afterwards, for example through isFileRemovalEnabled.
    operation.show();

    return operation;
  }

  /**
   * Show a failure that happened before a conversation could be scheduled for cleanup.
   */
  public static void reportPrepareFailure(
    final @NotNull ConversationRef ref,
    final @NotNull ErrorContext ex,
    final @NotNull ErrorReporter errorReporter
  ) {
    ErrorDialogs.showError(
      "sgAgentCliCleanupPrepareFailed",
      "Delete Agent Session",
      "Could not prepare cleanup for the Agent session.",
      describePrepareFailure(ref, ex),
      false,
      errorReporter
    );
  }

  /**
   * Create the background cleanup request for Agent session deletion.
   */
  @Nullable
  public static EdtTask createCleanupAction(
    final @NotNull CleanupRequest request,
    final @NotNull ErrorReporter errorReporter,
    final @NotNull WorktreeManager manager,
    final @NotNull BooleanSupplier stillInUse,
    final @NotNull Runnable onManagedWorktreeDetached,
    final @NotNull Runnable onComplete
  ) {
    Cleanup.assertEdt();
    // Returning null for an empty request means no task is created, and it also guarantees that
    // getFirst inside the task has an entry to return.
    if (request.getEntries().isEmpty())
      return null;

    // The task ignores the reporter it is given and works only with the captured request, manager
    // and callbacks.
    return reporter -> {
      boolean detachedManagedWorktree = false;
      for (final CleanupEntry entry : request.getEntries()) {
        final Path managedWorktreePath = entry.getPath();
        // Entries that are not removable, or that have no path, are passed over without deleting
        // anything.
        if (entry.isRemovable()) {
          if (managedWorktreePath != null) {
            // The flag becomes true only when a deleted path equals the first entry's path. For
            // example, with removable entries A then B, deleting A sets it, and deleting B alone
            // leaves it false unless B's path equals A's.
            detachedManagedWorktree |= managedWorktreePath.equals(request.getEntries().getFirst().getPath());
            manager.delete(managedWorktreePath);
          }
        }
      }

      // The detach callback needs both a deleted first-entry path and stillInUse reporting false
      // at this moment. onComplete then runs whatever the detach outcome, and before any failure
      // dialog.
      if (detachedManagedWorktree && !stillInUse.getAsBoolean()) {
        onManagedWorktreeDetached.run();
      }
      onComplete.run();

      if (request.hasFailures())
        reportCleanupFailure(request, errorReporter);
    };
  }

  /**
   * Create the confirmation operation for workflow session cleanup.
   */
  @NotNull
  static ConfirmDialog newWorkflowRemoveOperation(
    final @NotNull ErrorReporter errorReporter,
    final int sessionCount,
    final boolean removeFiles,
    final boolean canStop
  ) {
    final ConfirmDialog result = new ConfirmDialog(
      "sgAgentCliWorkflowRemove",
      "Delete Agent Session",
      DeleteMessages.deleteQuestion(sessionCount),
      DeleteMessages.describeDeletion(sessionCount, removeFiles, canStop),
      "Delete",
      true,
      errorReporter
    );

    result.show();

    return result;
  }

  /**
   * Format the distinct, non-blank messages as a list of at most three entries.
   */
  @NotNull
  static String formatTargetList(final @NotNull List<ErrorContext> values) {
    // Example: messages "a", " ", "a", "b", "c", "d" reduce to a, b, c, d. Blank and repeated
    // messages are dropped, keeping first-seen order.
    final List<String> targets = values.stream()
                                       .map(ErrorContext::getMessage)
                                       .filter(value -> !value.isBlank())
                                       .distinct()
                                       .toList();
    final List<String> displayedTargets = targets.stream()
                                                 .limit(3L)
                                                 .toList();
    final StringBuilder result = new StringBuilder(String.join("\n", displayedTargets));
    // Only the overflow count is appended. Five distinct messages give three lines plus "... and 2
    // more", three or fewer give no suffix, and no usable messages give an empty string.
    if (targets.size() > displayedTargets.size())
      result.append("\n... and ").append(targets.size() - displayedTargets.size()).append(" more");
    return result.toString();
  }

  private static void reportCleanupFailure(
    final @NotNull CleanupRequest request,
    final @NotNull ErrorReporter errorReporter
  ) {
    ErrorDialogs.showError(
      "sgAgentCliCleanupFailed",
      "Delete Agent Session",
      "Could not delete Agent session.",
      formatTargetList(request.getTargets()),
      false,
      errorReporter
    );
  }

  @NotNull
  private static String describePrepareFailure(
    final @NotNull ConversationRef ref,
    final @NotNull ErrorContext ex
  ) {
    // The path and the error message are separated by a blank line, so the cause starts on its own
    // paragraph in the dialog details.
    final String result =
      "Preparing cleanup for " + ref.getPath() + " failed:\n\n" + ex.getMessage();
    return result;
  }
}
