/*
 * Immutable identifier of one workflow task in a notes ref, made of the ref, commit, workflow
 * name, task id and version. equals and hashCode use all five fields. toKey leaves out the version
 * to produce a WorkflowSummary, so matchesKey compares which task an entry is while ignoring the
 * version. matchesVersion compares only the entry's attempt number with the version.
 */
package norterex;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public final class NotesWorkflowHandle {
   @NotNull
   private final RelativePath ref;
   @NotNull
   private final CommitId commit;
   @NotNull
   private final String workflow;
   @NotNull
   private final UUID taskId;
   private final int version;

   NotesWorkflowHandle(@NotNull RelativePath ref, @NotNull CommitId commit, @NotNull String workflow, @NotNull UUID taskId, int version) {
      this.ref = ref;
      this.commit = commit;
      this.workflow = workflow;
      this.taskId = taskId;
      this.version = version;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof NotesWorkflowHandle)) {
         return false;
      } else {
         NotesWorkflowHandle handle = (NotesWorkflowHandle)o;
         return this.version == handle.version && this.ref.equals(handle.ref) && this.commit.equals(handle.commit) && this.workflow.equals(handle.workflow) && this.taskId.equals(handle.taskId);
      }
   }

   @Override
   public int hashCode() {
      // The same five fields as equals, including the version, are hashed, so equal handles get
      // equal hashes.
      return Objects.hash(new Object[]{this.ref, this.commit, this.workflow, this.taskId, this.version});
   }

   @Override
   public String toString() {
      return "SgGitNotesWorkflowHandle{ref=" + this.ref + ", commit=" + this.commit + ", workflow='" + this.workflow + "', taskId=" + this.taskId + ", version=" + this.version + '}';
   }

   @NotNull
   RelativePath getRef() {
      return this.ref;
   }

   @NotNull
   public CommitId getCommit() {
      return this.commit;
   }

   @NotNull
   String getWorkflow() {
      return this.workflow;
   }

   @NotNull
   UUID getTaskId() {
      return this.taskId;
   }

   int getVersion() {
      return this.version;
   }

   @NotNull
   WorkflowSummary toKey() {
      return new WorkflowSummary(this.ref, this.commit, this.workflow, this.taskId);
   }

   boolean matchesKey(@NotNull WorkflowEntry entry) {
      // Two handles that differ only in version match the same entries here.
      return entry.toRecord().equals(this.toKey());
   }

   boolean matchesVersion(@NotNull WorkflowEntry entry) {
      // For example, a handle with version 3 matches only entries whose attempt is 3, whatever
      // their key.
      return entry.getAttempt() == this.version;
   }
}
