package norterex;

public interface UpdateStateHandler {
	boolean isReady();

	void reset();

	/** Restarts later, once the program is idle, for the given reason (e.g. an installed update). */
	void startMonitoring(@org.jetbrains.annotations.NotNull String restartReason);
}
