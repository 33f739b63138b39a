package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Component which produces a new {@link WorkflowBatch}.
 */
public interface WorkflowFactory {

	/**
	 * Produces a new {@link WorkflowBatch}.
	 */
	@NotNull
	WorkflowBatch create(@NotNull Iterable<WorkflowScope> notes);

}
