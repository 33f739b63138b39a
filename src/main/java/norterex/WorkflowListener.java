package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface WorkflowListener {

  void onWorkflowStarted(@NotNull NotesWorkflowHandle handle);

  void onWorkflowUpdated(@NotNull NotesWorkflowHandle handle);

  void onRepositoryChanged(@NotNull RelativePath ref);

  @NotNull
  Set findWorkflowIds(@NotNull String workflow);

  @NotNull
  Set getAllWorkflowIds();
}
