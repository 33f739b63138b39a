/*
 * Action with priority set to off; when executed, it starts a MemoryHogThread.
 */
package norterex;

public class OutOfMemoryAction extends Action2 {

	public OutOfMemoryAction() {
		setPriority(Priority.off);
	}

	@Override
	protected void execute() {
		new MemoryHogThread(this).start();
	}
}
