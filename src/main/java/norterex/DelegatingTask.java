/*
 * Action that runs the Callback given at construction each time it executes.
 */
package norterex;

class DelegatingTask
		extends Action2 {

	final Callback target;

	DelegatingTask(final ChangesViewBase hunkViewState, final Callback p) {
		target = p;
		super();
	}

	@Override
	protected void execute() {
		target.invoke();
	}

}
