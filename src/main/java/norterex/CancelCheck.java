/*
 * Callback that long loops poll so they can abort by throwing CancelledException.
 */
package norterex;

@FunctionalInterface
public interface CancelCheck {

	CancelCheck NOOP = () -> {
	};

	void checkCancelled() throws CancelledException;
}
