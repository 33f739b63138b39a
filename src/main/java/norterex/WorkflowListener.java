package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface WorkflowListener {

  void onWorkflowStarted(@NotNull NotesWorkflowHandle handle);

  void onWorkflowUpdated(@NotNull NotesWorkflowHandle handle);

  void onRepositoryChanged(@NotNull RelativePath ref);

  /** Forgets the started workflows with the given id, whatever their type. */
  void removeNotes(@NotNull String workflowId);

  @NotNull
  Set findWorkflowIds(@NotNull String workflow);

  @NotNull
  Set getAllWorkflowIds();
}
