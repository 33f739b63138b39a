package norterex;

public enum WorkflowState {
	/**
	 * The workflow is running at the moment.
	 */
	ACTIVE(true, false),

	/**
	 * The workflow is scheduled but not running.
	 */
	STALE(false, false),

	/**
	 * The workflow has been completed successfully.
	 */
	COMPLETED(false, true),

	/**
	 * The workflow has failed.
	 */
	FAILED(false, true);

	private final boolean active;
	private final boolean terminal;

	WorkflowState(boolean active, boolean terminal) {
		this.active = active;
		this.terminal = terminal;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isTerminal() {
		return terminal;
	}
}
