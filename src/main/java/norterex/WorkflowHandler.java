package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles a specific workflow identified by {@link #getName()}.
 */
public interface WorkflowHandler {

	/**
	 * Name under which this handler will be registered.
	 */
	@NotNull
	String getName();

	/**
	 * Returns a workflow result.
	 */
	@Nullable
	Object handle(@NotNull WorkflowEntry task) throws IOException;

	/**
	 * Indicates whether this workflow may be restarted.
	 */
	default boolean isRestartable(@NotNull WorkflowEntry task) {
		return false;
	}

	@NotNull
	default WorkflowResult defaultResult(@NotNull WorkflowEntry task) {
		return new WorkflowResult(true, null);
	}

}
