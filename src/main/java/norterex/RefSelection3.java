/*
 * Immutable selection state: change and pending flags, the pending refs, all refs and an optional
 * primary item.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefSelection3 {
	/**
	 * Shared empty selection, with both flags false, no refs and no primary.
	 */
	public static final RefSelection3 EMPTY = new RefSelection3(false, false, Collections.emptyList(), Collections.emptyList(), null);
	private final boolean modified;
	private final boolean pending;
	private final List pendingRefs;
	private final List allRefs;
	@Nullable
	private final BranchListItem primary;

	public RefSelection3(boolean modified, boolean pending, @NotNull List pendingRefs, @NotNull List allRefs, @Nullable BranchListItem primary) {
		this.modified = modified;
		this.pending = pending;
		this.allRefs = allRefs;
		this.primary = primary;
		// Pending refs are copied, so later changes to the caller's list don't reach this object;
		// allRefs is kept as passed.
		this.pendingRefs = new ArrayList();
		this.pendingRefs.addAll(pendingRefs);
	}

	public boolean isModified() {
		return this.modified;
	}

	public boolean isPending() {
		return this.pending;
	}

	public boolean hasPendingRefs() {
		return this.pendingRefs.size() > 0;
	}

	public @Nullable RemoteInfo getSingleRef() {
		List<RemoteInfo> refs = new ArrayList();
		refs.addAll(this.pendingRefs);
		// Returns the pending ref only when there is exactly one, and null for none or several.
		return refs.size() == 1 ? refs.getFirst() : null;
	}

	public boolean hasAllRefs() {
		return this.allRefs.size() > 0;
	}

	public @NotNull StashItem getFirstRef() {
		return (StashItem)this.allRefs.getFirst();
	}

	public List getAllRefs() {
		return Collections.unmodifiableList(this.allRefs);
	}

	public @Nullable BranchListItem getPrimary() {
		return this.primary;
	}
}
