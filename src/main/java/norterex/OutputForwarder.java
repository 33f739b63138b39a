/*
 * Receives output and error text with a progress percentage and shows it in a popup over the top
 * half of the owner's root control. Each notification is posted to the UI thread, and the popup
 * appears only if the controls are still active and not disposed when it runs.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class OutputForwarder implements OutputListener{
	private final OutputNotifier pending;
	final ViewLayout owner;
	final RepoControls outer;
	
	OutputForwarder(RepoControls owner, ViewLayout panel){
		this.outer=owner;
		this.owner=panel;
		this.pending=new OutputNotifier();
	}
	
	@Override
	public void onOutput(@NotNull String output, int percentComplete){
		Cleanup.asyncExec(()->{
			// Checked when the posted task runs, because the controls may be deactivated or
			// disposed after the output arrives.
			if(outer.active&&!outer.disposed)
				this.pending.showOutput(output, percentComplete, PopupPosition.TOP_HALF, owner.getRoot());
		}, owner.getRoot());
	}

	@Override
	public void onErrorOutput(@NotNull String output, int percentComplete){
		Cleanup.asyncExec(()->{
			if(outer.active&&!outer.disposed)
				this.pending.showError(output, percentComplete, PopupPosition.TOP_HALF, owner.getRoot());
		}, owner.getRoot());
	}
}
