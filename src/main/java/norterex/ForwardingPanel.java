/*
 * Delegates event dispatch, model lookup and action handling to the owner's cloneTask, read on
 * each call; the remaining constructor arguments go to ForwardingBase.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class ForwardingPanel extends ForwardingBase{
	final RepoControls outer;
	
	ForwardingPanel(RepoControls owner,TaskHost task,Runnable run, RepoControls owner2){
		super(task, run, owner2);
		this.outer=owner;
	}

	@Override
	public void dispatchEvent(TaskEvent event){
		outer.cloneTask.dispatchEvent(event);
	}

	@Override
	public TaskModel getModel(){
		return outer.cloneTask.getModel();
	}

	@Override
	protected void handleAction(@NotNull RepositoryException model){
		outer.cloneTask.handleAction(model);
	}
}
