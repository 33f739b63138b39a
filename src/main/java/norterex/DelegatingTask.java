package norterex;

class DelegatingTask
		extends Action2 {

	final Callback target;

	DelegatingTask(final DiffViewState hunkViewState, final Callback p) {
		target = p;
		super();
	}

	@Override
	protected void execute() {
		target.invoke();
	}

}
