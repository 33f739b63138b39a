/*
 * After the base listener handles a line insert or delete, forwards that line to the view state's
 * left, right and middle trackers and then to its listener, in that order.
 */
package norterex;

class SyncingBlockListener
		extends BlockListenerBase {

	final ChangesViewBase state;

	SyncingBlockListener(final ChangesViewBase viewState, final ViewportMetrics metrics) {
		state = viewState;
		super(metrics);
	}

	@Override
	public void onInsert(final int line) {
		super.onInsert(line);
		state.leftTracker.insert(line);
		state.rightTracker.insert(line);
		state.middleTracker.insert(line);
		state.listener.onInsert(line);
	}

	@Override
	public void onDelete(final int line) {
		super.onDelete(line);
		state.leftTracker.delete(line);
		state.rightTracker.delete(line);
		state.middleTracker.delete(line);
		state.listener.onDelete(line);
	}

}
