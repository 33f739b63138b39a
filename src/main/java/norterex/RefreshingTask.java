package norterex;

class RefreshingTask
		extends SessionTask {

	final DiffViewState state;

	RefreshingTask(final DiffViewState viewState, final ViewSession session) {
		state = viewState;
		super(session);
	}

	@Override
	protected void onRun() {
		state.refresh();
	}

}
