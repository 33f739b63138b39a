/*
 * Holds one persisted workflow in final fields: its note scope and commit, handler name, UUID,
 * state, repeat flag, attempt count and optional payload. toSnapshot and toRecord project it onto
 * handle and summary types keyed by note ref, commit, name and uuid, and only the snapshot also
 * carries the attempt. withPayload returns a copy that differs only in its payload.
 */
package norterex;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkflowEntry {

	@NotNull
	private final WorkflowScope scope;
	@NotNull
	private final String name;
	@NotNull
	private final UUID uuid;
	@NotNull
	private final WorkflowState state;
	private final boolean repeating;
	private final int attempt;
	@Nullable
	private final Object payload;

	WorkflowEntry(@NotNull WorkflowScope scope, @NotNull String name, @NotNull UUID uuid,
			@NotNull WorkflowState state, boolean repeating, int attempt, @Nullable Object payload) {
		this.scope = scope;
		this.name = name;
		this.uuid = uuid;
		this.state = state;
		this.repeating = repeating;
		this.attempt = attempt;
		this.payload = payload;
	}

	@NotNull
	public WorkflowScope getScope() {
		return scope;
	}

	@NotNull
	public String getName() {
		return name;
	}

	/**
	 * Returns the current workflow's state.
	 */
	@NotNull
	public WorkflowState getState() {
		return state;
	}

	/**
	 * Returns the attempt counter.
	 */
	public int getAttempt() {
		return attempt;
	}

	@Nullable
	public Object getPayload() {
		return payload;
	}

	@NotNull
	public NotesWorkflowHandle toSnapshot() {
		return new NotesWorkflowHandle(scope.getNote().getRef(), scope.getCommit(), name, uuid, attempt);
	}

	public boolean isOneShot() {
		return !repeating;
	}

	/**
	 * True only for repeating entries in COMPLETED or FAILED, the two terminal states.
	 */
	public boolean isRepeatingAndTerminal() {
		return state.isTerminal() && repeating;
	}

	@NotNull
	WorkflowSummary toRecord() {
		return new WorkflowSummary(scope.getNote().getRef(), scope.getCommit(), name, uuid);
	}

	@NotNull
	final WorkflowEntry withPayload(@Nullable Object payload) {
		return new WorkflowEntry(scope, name, uuid, state, repeating, attempt, payload);
	}
}
