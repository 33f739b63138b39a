/*
 * Captures refs of mixed kinds along with repository state flags, and answers which kinds it
 * holds. The constructor maps each input list to a RefKind. It records a kind only when that list
 * is non-empty and sums all list sizes into a counter. Most getters are gated by those kinds,
 * returning a list or item only when the snapshot holds just that kind and otherwise an empty list
 * or null. getSingleRef instead checks the raw lists and flags.
 */
package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RefSnapshot {
	/**
	 * Both empty snapshots have no kinds and a count of zero. They differ only in the frozen flag,
	 * which is true here and false in EMPTY_ALT, so only this one passes requireFrozen.
	 */
	public static RefSnapshot EMPTY = new RefSnapshot(null, Collections.emptyList(), null, new RefGroup(Collections.emptyList()), null, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false, false, false, false, false, false, false, false, false, true);
	public static RefSnapshot EMPTY_ALT = new RefSnapshot(null, Collections.emptyList(), null, new RefGroup(Collections.emptyList()), null, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false, false, false, false, false, false, false, false, false, false);
	private final ObjectReader repository;
	private final Repository5 pathInfo;
	private final RefGroup refSummary;
	@Nullable
	private final Keyed selected;
	private final List branchRefs;
	private final List tagRefs;
	private final List commitRefs;
	private final List remoteRefs;
	private final List stashRefs;
	private final List pluginRefs;
	private final List otherRefs;
	/**
	 * Kinds with at least one entry; these drive every kind check and the gated getters.
	 */
	private final Set kinds;
	/**
	 * Total entries across all lists, plus one when head is set.
	 */
	private final Counter refCounter;
	private final boolean stale;
	private final boolean dirty;
	private final boolean detached;
	private final boolean shallow;
	private final boolean bare;
	private final boolean managed;
	private final boolean locked;
	private final boolean pinned;
	private final boolean frozen;
	private final List sections;

	public RefSnapshot(@Nullable ObjectReader repository, @NotNull List branchRefs, @Nullable Repository5 pathInfo, @NotNull RefGroup refSummary, @Nullable Keyed selected, @NotNull List tagRefs, @NotNull List commitRefs, @NotNull List remoteRefs, @NotNull List stashRefs, @NotNull List pluginRefs, @NotNull List otherRefs, List sections, boolean head, boolean stale, boolean dirty, boolean detached, boolean shallow, boolean bare, boolean locked, boolean pinned, boolean managed, boolean frozen) {
		// Branch entries require a repository, and a repository requires path info.
		Check.isTrue(branchRefs.isEmpty() || repository != null);
		Check.isTrue(repository == null || pathInfo != null);
		this.repository = repository;
		this.pathInfo = pathInfo;
		this.refSummary = refSummary;
		this.selected = selected;
		this.branchRefs = branchRefs;
		this.tagRefs = tagRefs;
		this.commitRefs = commitRefs;
		this.remoteRefs = remoteRefs;
		this.stashRefs = stashRefs;
		this.pluginRefs = pluginRefs;
		this.otherRefs = otherRefs;
		this.kinds = new HashSet();
		this.refCounter = new Counter(0);
		// Branch items are split into local and remote kinds, so a snapshot holding both has two
		// kinds.
		registerKinds(branchRefs.stream().filter((item) -> ((BranchListItem)item).getRef().isLocalBranch()).toList(), RefKind.branchLocal, this.kinds, this.refCounter);
		registerKinds(branchRefs.stream().filter((item) -> ((BranchListItem)item).getRef().isRemoteBranch()).toList(), RefKind.branchRemote, this.kinds, this.refCounter);
		registerKinds(tagRefs, RefKind.tag, this.kinds, this.refCounter);
		registerKinds(commitRefs, RefKind.commit, this.kinds, this.refCounter);
		registerKinds(remoteRefs, RefKind.remote, this.kinds, this.refCounter);
		registerKinds(stashRefs, RefKind.stash, this.kinds, this.refCounter);
		registerKinds(pluginRefs, RefKind.plugin, this.kinds, this.refCounter);
		registerKinds(otherRefs, RefKind.other, this.kinds, this.refCounter);
		registerKinds(sections, RefKind.section, this.kinds, this.refCounter);
		// Head has no list; the flag adds one kind and adds one to the count.
		if (head) {
			this.refCounter.increment();
			this.kinds.add(RefKind.head);
		}

		this.sections = Collections.unmodifiableList(sections);
		this.stale = stale;
		this.dirty = dirty;
		this.detached = detached;
		this.shallow = shallow;
		this.bare = bare;
		this.locked = locked;
		this.pinned = pinned;
		this.managed = managed;
		this.frozen = frozen;
	}

	public @NotNull ObjectReader getRepository() {
		return this.repository;
	}

	public @NotNull Repository5 getPathInfo() {
		return this.pathInfo;
	}

	public boolean isSingleBranch() {
		return this.hasOnlyBranches() && this.branchRefs.size() == 1;
	}

	public @Nullable BranchListItem getFirstBranch() {
		// Null unless every kind present is a branch kind.
		return this.hasOnlyBranches() ? (BranchListItem) Joiner.firstOrNull((Iterable)this.branchRefs) : null;
	}

	public @NotNull BranchListItem requireFirstBranch() {
		return Check.notNull(this.getFirstBranch());
	}

	public List getBranchRefs() {
		return this.hasOnlyBranches() ? Collections.unmodifiableList(this.branchRefs) : List.of();
	}

	public @NotNull RefGroup getRefSummary() {
		return this.refSummary;
	}

	public @Nullable Keyed getSelected() {
		return this.selected;
	}

	public boolean hasAnyKind(RefKind... refKinds) {
		return Joiner.intersects(Set.of(refKinds), this.kinds);
	}

	public boolean hasOnlyKinds(RefKind... refKinds) {
		// Requires at least one kind, all among the given ones, so a snapshot of local and remote
		// branches passes hasOnlyKinds(branchLocal, branchRemote) and an empty snapshot never
		// passes.
		return this.kinds.size() > 0 && Set.of(refKinds).containsAll(this.kinds);
	}

	public boolean hasExactKinds(RefKind... refKinds) {
		// Requires exactly one kind present, and it must be among the given ones, so that two-kind
		// branch snapshot fails hasExactKinds(branchLocal, branchRemote).
		return this.kinds.size() == 1 && Set.of(refKinds).containsAll(this.kinds);
	}

	public boolean hasAnyBranch() {
		return this.hasAnyKind(RefKind.branchLocal, RefKind.branchRemote);
	}

	public boolean hasOnlyBranches() {
		return this.hasOnlyKinds(RefKind.branchLocal, RefKind.branchRemote);
	}

	public int getRefCount() {
		return this.refCounter.get();
	}

	public boolean isSingleTag() {
		// True only for a tags-only snapshot with exactly one tag.
		return this.hasExactKinds(RefKind.tag) && this.tagRefs.size() == 1;
	}

	public @Nullable BranchListItem getTag() {
		return this.hasExactKinds(RefKind.tag) ? (BranchListItem) Joiner.firstOrNull((Iterable)this.tagRefs) : null;
	}

	public @NotNull BranchListItem requireTag() {
		return Check.notNull(this.getTag());
	}

	public List getTagRefs() {
		return this.hasExactKinds(RefKind.tag) ? Collections.unmodifiableList(this.tagRefs) : List.of();
	}

	public @Nullable RefListItem getCommit() {
		return this.hasExactKinds(RefKind.commit) ? (RefListItem) Joiner.firstOrNull((Iterable)this.commitRefs) : null;
	}

	public @Nullable RemoteInfo resolveRemote(@Nullable RemoteInfo defaultRemote) {
		// Only a remotes-only snapshot resolves, and the default is used when the first remote is
		// null.
		if (!this.hasExactKinds(RefKind.remote)) {
			return null;
		} else {
			RemoteInfo remote = (RemoteInfo)Joiner.firstOrNull((Iterable)this.remoteRefs);
			return remote != null ? remote : defaultRemote;
		}
	}

	public @Nullable StashItem getStash() {
		return this.hasExactKinds(RefKind.stash) ? (StashItem) Joiner.firstOrNull((Iterable)this.stashRefs) : null;
	}

	public @Nullable Plugin getPlugin() {
		return this.hasExactKinds(RefKind.plugin) ? (Plugin) Joiner.firstOrNull((Iterable)this.pluginRefs) : null;
	}

	public @Nullable RemoteInfo getRemote() {
		return this.hasExactKinds(RefKind.remote) ? (RemoteInfo) Joiner.firstOrNull((Iterable)this.remoteRefs) : null;
	}

	public List getStashes() {
		return this.hasExactKinds(RefKind.stash) ? Collections.unmodifiableList(this.stashRefs) : List.of();
	}

	public List getOthers() {
		return this.hasExactKinds(RefKind.other) ? Collections.unmodifiableList(this.otherRefs) : List.of();
	}

	public boolean isStale() {
		return this.stale;
	}

	public boolean isDirty() {
		return this.dirty;
	}

	public boolean isDetached() {
		return this.detached;
	}

	public boolean isShallow() {
		return this.shallow;
	}

	public boolean isBare() {
		return this.bare;
	}

	public boolean isPinned() {
		return this.pinned;
	}

	public void requireFrozen() {
		// Passes only when the snapshot was built with frozen set, as EMPTY was.
		Check.isTrue(this.frozen);
	}

	// Only a snapshot made of exactly one branch or tag and nothing else yields a ref.
	public @Nullable BranchRef2 getSingleRef() {
		// Every state flag must be false and there must be no remote, stash, commit, plugin or
		// other entries; head and sections are not checked.
		if (!this.stale
			&& !this.dirty
			&& !this.detached
			&& !this.shallow
			&& !this.bare
			&& !this.locked
			&& !this.pinned
			&& !this.managed
			&& this.remoteRefs.size() <= 0
			&& this.stashRefs.size() <= 0
			&& this.commitRefs.size() <= 0
			&& this.pluginRefs.size() <= 0
			&& this.otherRefs.size() <= 0
			&& this.branchRefs.size() + this.tagRefs.size() == 1) {
			// Branches are checked first; a combined size of one means exactly one of the two
			// lists has an entry.
			BranchListItem singleRef = (BranchListItem) Joiner.firstOrNull((Iterable)this.branchRefs);
			if (singleRef == null) {
				singleRef = (BranchListItem) Joiner.firstOrNull((Iterable)this.tagRefs);
			}

			return singleRef != null ? singleRef.getRef() : null;
		} else {
			return null;
		}
	}

	public List getSections() {
		return this.sections;
	}

	private static void registerKinds(List refs, RefKind refKind, Set kinds, Counter refCounter) {
		// The count is added even when it is zero, while the kind is recorded only for a non-empty
		// list.
		int count = refs.size();
		if (count > 0) {
			kinds.add(refKind);
		}

		refCounter.set(refCounter.get() + count);
	}
}
