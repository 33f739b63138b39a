/*
 * A Runnable that passes its ToolRunner to ToolRunner.runTask.
 */
package norterex;

class ToolTask implements Runnable {
	final ToolRunner owner;

	ToolTask(ToolRunner owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		ToolRunner.runTask(owner);
	}
}
