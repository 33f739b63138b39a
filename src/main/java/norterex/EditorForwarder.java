/*
 * Forwards every editor callback unchanged to the owner's actionHandler, which is read again on
 * each call, so undo and redo state and commands always come from the current handler.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class EditorForwarder implements EditorListener{
	final RepoControls outer;
	
	EditorForwarder(RepoControls owner){
		this.outer=owner;
	}
	
	@Override
	public void onItemSelected(@NotNull SelectedFile file){
		outer.actionHandler.onItemSelected(file);
	}

	@Override
	public void onItemChanged(@NotNull ChangedFile file){
		outer.actionHandler.onItemChanged(file);
	}

	@Override
	public void onPrepare(@NotNull Hunk hunk, @NotNull HunkEdit edit){
		outer.actionHandler.onPrepare(hunk, edit);
	}

	@Override
	public boolean canUndo(){
		return outer.actionHandler.canUndo();
	}

	@Override
	public boolean canRedo(){
		return outer.actionHandler.canRedo();
	}

	@Override
	public void onCommand(@NotNull EditorCommand command){
		outer.actionHandler.onCommand(command);
	}
}
