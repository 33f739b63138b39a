/*
 * Session task that calls refresh on the given changes view state each time it runs.
 */
package norterex;

class RefreshingTask
		extends SessionTask {

	final ChangesViewBase state;

	RefreshingTask(final ChangesViewBase viewState, final ViewSession session) {
		state = viewState;
		super(session);
	}

	@Override
	protected void onRun() {
		state.refresh();
	}

}
