/*
 * Adapts the generic selection callback to commit entries, allows every entry to be selected, and
 * hands each change to the owner's applySelection.
 */
package norterex;

/**
 * Forwards selection changes to the owning view.
 */
class SelectionHandler2 implements LinkContext {

	final Context owner;

	SelectionHandler2(final Context owner) {
		this.owner = owner;
	}

	public boolean canSelect(final CommitEntry entry) {
		return true;
	}

	public void setSelected(final CommitEntry entry, final boolean select) {
		// Selecting passes EXTEND and deselecting passes SET, together with the select flag
		// itself.
		owner.revealCommit(entry, select, select ? RevealMode.EXTEND : RevealMode.SET);
	}

	@Override
	public void select(Object entry, boolean select) {
		// The cast throws ClassCastException for any entry that is not a CommitEntry.
		setSelected((CommitEntry) entry, select);
	}

	@Override
	public boolean canSelect(Object entry) {
		return canSelect((CommitEntry) entry);
	}

}
