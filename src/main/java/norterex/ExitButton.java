/*
 * Action that disables itself, then asks its owning error dialog to shut down.
 */
package norterex;

class ExitButton extends Action2 {
	final InternalErrorDialog owner;

	ExitButton(InternalErrorDialog owner, String label) {
		super(label);
		this.owner = owner;
	}

	@Override
	protected void execute() {
		setEnabled(false);
		owner.shutdown();
	}
}
