/*
 * Handles a double click in the commit view by passing the single selected commit's id, access and
 * root to the handler given at construction.
 */
package norterex;

import java.util.Set;

class DoubleClickAction extends Action2 {

	final Context view;
	final DoubleClickHandler doubleClickHandler;

	DoubleClickAction(Context view, DoubleClickHandler doubleClickHandler) {
		this.view = view;
		this.doubleClickHandler = doubleClickHandler;
	}

	@Override
	protected void execute() {
		final Set<CommitEntry> selectedEntries = view.getCommitSet();
		// With zero or several selected commits the double click does nothing.
		if (selectedEntries.size() == 1) {
			final CommitEntry commitEntry = selectedEntries.iterator().next();
			doubleClickHandler.notifyDoubleClick(commitEntry.getCommitId(), null, commitEntry.getAccess(), commitEntry.getExtra());
		}
	}

}
