package norterex;

class ToolTask extends BaseTask {
	final ToolRunner owner;

	ToolTask(ToolRunner owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		ToolRunner.runTask(owner);
	}
}
