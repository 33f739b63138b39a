/*
 * Stores workflow state as notes attached to commits through a WorkflowLog, guarded by a version
 * number. Static helpers create handles at version 1 with a random or given task id, and
 * initializeWorkflow writes the first note. advanceWorkflow, moveWorkflow and removeWorkflow each
 * reload the note and require it to match the handle's key and version. They then write a note at
 * the stored attempt plus one, or delete it. Each change returns a new handle carrying the new
 * version.
 */
package norterex;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public final class WorkflowManager2 {

  @NotNull
  public static NotesWorkflowHandle createWorkflow(@NotNull RelativePath ref, @NotNull CommitId commit, @NotNull String workflow) {
    // The task id is a random UUID; the handle starts at version 1, which initializeWorkflow
    // requires.
    return createWorkflowWithId(ref, commit, workflow, UUID.randomUUID());
  }

  @NotNull
  public static NotesWorkflowHandle createWorkflowWithId(@NotNull RelativePath ref, @NotNull CommitId commit, @NotNull String workflow, @NotNull UUID taskId) {
    return new NotesWorkflowHandle(ref, commit, workflow, taskId, 1);
  }

  @NotNull
  public static WorkflowAttributes addWorkflowNote(@NotNull NotesWorkflowHandle handle, @NotNull WorkflowState state, @NotNull WorkflowAttributes attributes) {
    return withWorkflowAttributes(attributes, handle.getWorkflow(), handle.getTaskId(), state, handle.getVersion());
  }

  @NotNull
  private final Repository7 store;

  @NotNull
  private final WorkflowLog workflowLog;

  public WorkflowManager2(@NotNull Repository7 store) throws ConfigurationException {
    this.store = store;
    workflowLog = store.getWorkflowLog();
  }

  @NotNull
  public NotesWorkflowHandle initializeWorkflow(@NotNull NotesWorkflowHandle handle, @NotNull WorkflowState state, @NotNull WorkflowAttributes data, @NotNull CommandOutput spy) throws RepositoryException {
    // Only a version-1 handle may start a workflow; nothing is read first, so no existing note is
    // checked.
    Check.that(handle.getVersion() == 1, "Unexpected initial workflow-handle version: " + handle.getVersion());
    writeNote(handle, state, data, spy);
    return handle;
  }

  @NotNull
  public NotesWorkflowHandle advanceWorkflow(@NotNull NotesWorkflowHandle handle, @NotNull WorkflowState state, @NotNull WorkflowAttributes data, @NotNull CommandOutput spy) throws RepositoryException {
    // The stored note must still belong to this workflow and carry the handle's version, otherwise
    // versionMismatchError is thrown. The new version is the stored attempt plus one, so 3 becomes
    // 4.
    WorkflowEntry snapshot = loadWorkflowNote(handle);
    if (!handle.matchesVersion(snapshot))
      throw versionMismatchError(handle, snapshot);

    NotesWorkflowHandle advanced = new NotesWorkflowHandle(handle.getRef(), handle.getCommit(), handle.getWorkflow(), handle.getTaskId(), snapshot.getAttempt() + 1);
    writeNote(advanced, state, data, spy);
    return advanced;
  }

  @NotNull
  public NotesWorkflowHandle moveWorkflow(@NotNull NotesWorkflowHandle current, @NotNull CommitId targetCommit, @NotNull WorkflowState state, @NotNull WorkflowAttributes data, @NotNull CommandOutput spy) throws RepositoryException {
    // Moving to the same commit is just an advance. Otherwise the new note is written on the
    // target before the old one is removed, so a failure between the two steps leaves both notes
    // rather than none.
    if (current.getCommit().equals(targetCommit))
      return advanceWorkflow(current, state, data, spy);

    WorkflowEntry snapshot = loadWorkflowNote(current);
    if (!current.matchesVersion(snapshot))
      throw versionMismatchError(current, snapshot);

    NotesWorkflowHandle moved = new NotesWorkflowHandle(current.getRef(), targetCommit, current.getWorkflow(), current.getTaskId(), snapshot.getAttempt() + 1);
    writeNote(moved, state, data, spy);
    workflowLog.remove(current.getRef(), current.getCommit(), spy);
    return moved;
  }

  @NotNull
  public NotesWorkflowHandle readWorkflow(@NotNull NotesWorkflowHandle handle) throws RepositoryException {
    // Checks the key through loadWorkflowNote but not the version, then returns a handle built
    // from the stored entry.
    WorkflowEntry entry = loadWorkflowNote(handle);
    return entry.toSnapshot();
  }

  public void removeWorkflow(@NotNull NotesWorkflowHandle handle, @NotNull CommandOutput spy) throws RepositoryException {
    // Runs the same key and version checks as advanceWorkflow before the note is deleted.
    WorkflowEntry entry = loadWorkflowNote(handle);
    if (!handle.matchesVersion(entry))
      throw versionMismatchError(handle, entry);
    workflowLog.remove(handle.getRef(), handle.getCommit(), spy);
  }

  private void writeNote(@NotNull NotesWorkflowHandle handle, @NotNull WorkflowState state, @NotNull WorkflowAttributes data, @NotNull CommandOutput spy) throws RepositoryException {
    // Adds type, task id, status and version to the caller's attributes, then writes their text
    // form as the note on the handle's ref and commit.
    WorkflowAttributes withWorkflow = withWorkflowAttributes(data, handle.getWorkflow(), handle.getTaskId(), state, handle.getVersion());
    workflowLog.write(handle.getRef(), handle.getCommit(), withWorkflow.toText(), true, spy);
  }

  @NotNull
  private WorkflowEntry loadWorkflowNote(@NotNull NotesWorkflowHandle handle) throws RepositoryException {
    // A missing note, a note without a parsable entry and an entry with another key all produce
    // the same "no longer present" error.
    String note = workflowLog.read(handle.getRef(), handle.getCommit());
    if (note == null)
      throw notFoundError(handle);

    WorkflowEntry snapshot = WorkflowBatch.find(new WorkflowScope(
            new NoteDefinition("Workflow", handle.getRef(), null, null),
            handle.getCommit(),
            null,
            WorkflowAttributes.parse(note),
            null
    ));
    if (snapshot == null || !handle.matchesKey(snapshot))
      throw notFoundError(handle);
    return snapshot;
  }

  @NotNull
  private static RepositoryException notFoundError(@NotNull NotesWorkflowHandle handle) {
    return new RepositoryException(describeWorkflow(handle) + " is no longer present.");
  }

  @NotNull
  private static RepositoryException versionMismatchError(@NotNull NotesWorkflowHandle handle, @NotNull WorkflowEntry entry) {
    return new RepositoryException(describeWorkflow(handle) + " has version " + entry.getAttempt() + " instead of " + handle.getVersion() + '.');
  }

  @NotNull
  private static String describeWorkflow(@NotNull NotesWorkflowHandle handle) {
    return "Workflow note for '" + handle.getWorkflow() + "' on commit " + CommitLabels.format(handle.getCommit());
  }

  @NotNull
  private static WorkflowAttributes withWorkflowAttributes(@NotNull WorkflowAttributes attributes, @NotNull String workflow, @NotNull UUID taskId, @NotNull WorkflowState state, int version) {
    // The task id is stored as 32 hex digits through UuidHex, and the version as a decimal string.
    return attributes
            .with("workflow-type", workflow)
            .with("workflow-task-id", UuidHex.toHex(taskId))
            .with("workflow-status", stateName(state))
            .with("workflow-version", String.valueOf(version));
  }

  @NotNull
  private static String stateName(@NotNull WorkflowState state) {
    // STALE is only derived, so writing it throws; the other states map to fixed words, with
    // ACTIVE stored as scheduled.
    return switch (state) {
      case ACTIVE -> "scheduled";
      case COMPLETED -> "completed";
      case FAILED -> "failed";
      case STALE -> throw new BootstrapException("Derived state '" + state + "' must not be written");
    };
  }
}
