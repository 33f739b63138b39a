package norterex;

public interface ThreadAsserter {
	ThreadAsserter NO_OP = () -> {};

	/**
	 * Checks that the caller runs on the expected thread.
	 */
	void assertThread();
}
