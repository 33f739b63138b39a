/*
 * Maps stored status strings to enum values and then to a WorkflowState. SCHEDULED becomes ACTIVE
 * while the workflow is executing and STALE otherwise. fromValue returns null for an unknown or
 * null string, because equals fails for each constant.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

enum WorkflowStatus {
	SCHEDULED("scheduled"),
	COMPLETED("completed"),
	FAILED("failed");

	@NotNull
	private final String value;

	WorkflowStatus(@NotNull String value) {
		this.value = value;
	}

	@NotNull
	private WorkflowState toState(boolean isExecuting) {
		return switch (this) {
			case SCHEDULED -> isExecuting ? WorkflowState.ACTIVE : WorkflowState.STALE;
			case COMPLETED -> WorkflowState.COMPLETED;
			case FAILED -> WorkflowState.FAILED;
		};
	}

	@Nullable
	private static WorkflowStatus fromValue(@Nullable String value) {
		for (WorkflowStatus status : values()) {
			if (status.value.equals(value)) {
				return status;
			}
		}
		return null;
	}
}
