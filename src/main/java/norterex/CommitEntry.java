/*
 * Models one commit entry as a graph node, keyed by a CommitId or, without a key, identified by
 * its metadata's kind. It holds flags fixed at construction and commit data, ref, alternate key,
 * status and notes set later by initState. It also tracks mutable graph bookkeeping: ordered
 * items, marked child edges, per-edge link lists and pending children. GraphNode manages the child
 * edges, and the overridden attach and detach route through addChild and removeChild so marks and
 * links of a removed edge go with it. Static helpers derive keys and display names from entries
 * and copy state between instances.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CommitEntry extends GraphNode implements CommitView, Keyed, NodeGraphRow, ElementList {
    private final boolean root;
    private final int flags;
    private final CommitMetadata metadata;
    private final NodeKind refKind;
    @Nullable
    private final EntryExtra extra;
    private final boolean fixed;
    private final boolean finalEntry;
    /**
     * Starts true; markStale sets it to false, and only copyTo can set it again, by copying the
     * source's value.
     */
    private boolean dirty = true;
    private List items = Collections.emptyList();
    private List<GraphElement> elements;
    private EntryOwner owner;
    /**
     * Stays -1 until setId is called; toString, getIdValue and getIdInt report this value.
     */
    private int id = -1;
    private Commit2 commit2;
    private BranchStatus status;
    @NotNull
    private CommitNotes notes;
    private boolean detached;
    @Nullable
    private RefInfo ref;
    @Nullable
    private CommitId altKey;
    @Nullable
    private EntryExtension ext;
    /**
     * Child entries whose edge was marked through addMarked; created on first use, so null means
     * no marks.
     */
    private Set marked;
    /**
     * Maps a child entry to the links stored for that edge; created lazily by addLinks.
     */
    private Map links;
    @Nullable
    private AuxData aux;
    private ProxyData proxy;
    @Nullable
    private List overrides;
    private boolean forced;
    /**
     * Children queued before they are real child nodes; addPendingChild keeps this free of
     * duplicates and of existing children.
     */
    @Nullable
    private List pendingChildren;
    @Nullable
    private PendingState pending;
    // the commit's mark in the bisection under way (BisectStrategy), null without one
    private BisectStatus bisectStatus;

    @Nullable
    public static CommitId keyOf(@Nullable CommitEntry entry) {
        return entry != null ? (CommitId) entry.getNodeKey() : null;
    }

    @NotNull
    public static Set keysOf(@NotNull Collection entries) {
        // Entries without a key are skipped, and equal keys collapse into one.
        HashSet keys = new HashSet();
        for (CommitEntry entry : (Collection<CommitEntry>) entries) {
            CommitId key = (CommitId) entry.getNodeKey();
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    @NotNull
    public static List keysOfList(@NotNull List entries) {
        // Unlike keysOf, this keeps entry order and repeated keys; only null keys are dropped.
        ArrayList keys = new ArrayList();
        for (CommitEntry entry : (List<CommitEntry>) entries) {
            CommitId key = (CommitId) entry.getNodeKey();
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    // Prefers a single ref name, then a primary ref matching the only secondary ref, then the key's label.
    @NotNull
    public static String nameOf(CommitEntry entry) {
        // Example: one primary and one secondary ref sharing a base name yield the primary's
        // simple name; two primary refs and nothing else fall through to the key's label, or to
        // the metadata name when the entry has no key.
        ArrayList refs = new ArrayList();
        ArrayList roots = new ArrayList();
        ArrayList branchings = new ArrayList();
        for (Object e : entry.getItems()) {
            BranchRef2 ref = (BranchRef2) e;
            refs.add(ref);
            if (ref.isLocalBranch()) {
                roots.add(ref);
            } else if (ref.isRemoteBranch()) {
                branchings.add(ref);
            }
        }
        if (refs.size() == 1) {
            return ((BranchRef2) refs.getFirst()).getShortName();
        }
        if (roots.size() == 1 && branchings.size() == 1) {
            BranchRef2 root = (BranchRef2) roots.getFirst();
            BranchRef2 branching = (BranchRef2) branchings.getFirst();
            if (root.getBaseName().equals(branching.getBaseName())) {
                return root.getShortName();
            }
        }
        CommitId key = (CommitId) entry.getNodeKey();
        if (key != null) {
            return CommitLabels.format(key);
        }
        // Reached only for entries without a key, which the constructor requires to carry
        // metadata.
        return (String) Check.notNull((Object) entry.getLabel());
    }

    @Nullable
    public static BranchRef2 findSingleRoot(CommitEntry entry) {
        // Returns null both when no primary ref exists and when there are two or more, so a caller
        // cannot tell these cases apart.
        BranchRef2 root = null;
        for (Object e : entry.getItems()) {
            BranchRef2 ref = (BranchRef2) e;
            if (ref.isLocalBranch()) {
                if (root == null) {
                    root = ref;
                } else {
                    return null;
                }
            }
        }
        return root;
    }

    public static List childrenOf(@NotNull CommitEntry commit) {
        // Entries that are not a CompositeEntry all get EntryDefaults.NO_MEMBERS.
        return commit instanceof CompositeEntry commitAlt ? commitAlt.getMembers() : EntryDefaults.NO_MEMBERS;
    }

    protected static CommitEntry copyState(@NotNull CommitEntry target, @NotNull CommitEntry source) {
        // Copies only commit data, status, ref, alternate key, aux data, overrides and the forced
        // flag; notes, detached, items, links and id keep the target's values. The target is
        // returned for chaining.
        target.commit2 = source.commit2;
        target.status = source.status;
        target.ref = source.ref;
        target.altKey = source.altKey;
        target.aux = source.aux;
        target.overrides = source.overrides;
        target.forced = source.forced;
        return target;
    }

    protected static void markFrozen(@NotNull CommitEntry commit) {
        // Sets the status to NONE and clears the dirty flag in one step.
        commit.status = BranchStatus.NONE;
        commit.markStale();
    }

    protected static void copyTo(CommitEntry source, CommitEntry target, Map itemMap) {
        // This method never copies marked edges, so the source is required to have none.
        Check.assertTrue(source.marked == null);
        target.dirty = source.dirty;
        // Items are copied into a new list so the two entries do not share it. Graph edges are
        // copied through GraphNode.copyLinks using itemMap, while notes, proxy data and pending
        // state are not copied here.
        target.items = new ArrayList(source.items);
        target.owner = source.owner;
        target.id = source.id;
        GraphNode.copyLinks(source, target, itemMap);
        target.commit2 = source.commit2;
        target.status = source.status;
        target.detached = source.detached;
        target.ref = source.ref;
        target.altKey = source.altKey;
        target.ext = source.ext;
        target.aux = source.aux;
        target.overrides = source.overrides;
        target.forced = source.forced;
    }

    protected CommitEntry(@Nullable CommitId key, int flags, @Nullable CommitMetadata metadata, boolean isRoot, @NotNull NodeKind refKind, @Nullable EntryExtra extra, boolean isHead, boolean isFinal) {
        super(key);
        // Notes start as CommitNotes.EMPTY, so getNotes has a value before initState runs.
        this.notes = CommitNotes.EMPTY;
        this.root = isRoot;
        // Exactly one of key and metadata is set.
        Check.assertTrue((key != null) ^ (metadata != null));
        this.flags = flags;
        this.metadata = metadata;
        this.refKind = refKind;
        this.extra = extra;
        // The isHead argument is stored as fixed and read by isFixed, and isRoot is read by
        // isPrivate.
        this.fixed = isHead;
        this.finalEntry = isFinal;
    }

    @Override
    @NotNull
    public final Object getIdentity() {
        CommitId key = (CommitId) getNodeKey();
        // An entry without a key falls back to its metadata's kind; the constructor's assertion
        // guarantees the metadata exists then.
        return key != null ? key : Check.notNull(this.metadata).getKind();
    }

    @Nullable
    public CommitInfo getInfo() {
        return this.commit2;
    }

    @Override
    @Nullable
    public String getTitle() {
        return this.commit2 != null ? this.commit2.getSummary() : null;
    }

    /** The commit's subject (its message's first line). */
    @Nullable
    public String getSubject() {
        return getTitle();
    }

    @Nullable
    public CommitId getTreeId() {
        return this.commit2 != null ? this.commit2.getTreeId() : null;
    }

    @Nullable
    public BisectStatus getBisectStatus() {
        return bisectStatus;
    }

    public void setBisectInfo(@Nullable BisectStatus status) {
        this.bisectStatus = status;
    }

    // the tags of the same state as the commit, read with the details (LogDetailsLoadTask), null before
    @Nullable
    private volatile TagState tagState;

    @Nullable
    public TagState getTagState() {
        return tagState;
    }

    public void setTagState(@Nullable TagState tagState) {
        this.tagState = tagState;
    }

    @Override
    @Nullable
    public CommitId getKey() {
        // Comes from the ref's target, not from the node key, and is null while no ref is set.
        return this.ref != null ? this.ref.getTargetKey() : null;
    }

    protected void addChild(CommitEntry child) {
        super.attach((GraphNode) child);
    }

    protected void removeChild(CommitEntry parent) {
        // The parameter is the child being detached; its mark and link list are dropped with the
        // edge so that isMarked and linksTo forget it.
        super.detach((GraphNode) parent);
        if (this.marked != null) {
            this.marked.remove(parent);
        }
        if (this.links != null) {
            this.links.remove(parent);
        }
    }

    @Override
    public CommandArgs getAuthor() {
        return this.commit2 != null ? this.commit2.getAuthor() : null;
    }

    @Override
    public CommandArgs getCommitter() {
        return this.commit2 != null ? this.commit2.getCommitter() : null;
    }

    @Override
    public final boolean isFinal() {
        return this.finalEntry;
    }

    @Override
    @NotNull
    public BranchStatus getAccess() {
        return this.status;
    }

    @Override
    public final String toString() {
        CommitId key = (CommitId) getNodeKey();
        // Example: id 5 with a key prints "[5] " followed by the key's label; an entry without a
        // key prints its id followed by null.
        return "[" + String.valueOf(this.id) + "] " + String.valueOf(key != null ? CommitLabels.format(key) : (Comparable) getNodeKey());
    }

    @Override
    public final long getIdValue() {
        return this.id;
    }

    @Override
    @NotNull
    public final List getItems() {
        // A read-only view; setElements replaces the list rather than editing it, so a view taken
        // earlier keeps showing the old items.
        return Collections.unmodifiableList(this.items);
    }

    protected void setElements(List elements) {
        // An empty input is stored as the shared empty list; otherwise the input is copied.
        this.items = elements.size() > 0 ? new ArrayList(elements) : Collections.emptyList();
    }

    public CommitId getCommitKey() {
        return this.commit2 != null ? this.commit2.getId() : null;
    }

    public boolean hasMetadata() {
        return this.metadata != null;
    }

    @Nullable
    public final RefInfo getRef() {
        return this.ref;
    }

    @NotNull
    public CommitNotes getNotes() {
        return this.notes;
    }

    /** The commit's signature (its gpgsig header, as the commit reader keeps it); null for an unsigned commit. */
    @Nullable
    public CommitSignature getSignature() {
        final Commit2 commit = getCommit2();
        final String header = commit != null ? commit.getSignature() : null;
        if (header == null) {
            return null;
        }
        return new CommitSignature(header.contains("SSH") ? "SSH" : header.contains("PGP") ? "PGP" : "X.509");
    }

    /** True for a commit git subtree made when it added or split a subtree: its message carries a git-subtree-dir trailer. */
    public boolean isSubtreeRoot() {
        final Commit2 commit = getCommit2();
        return commit != null && commit.getMessage().lines().anyMatch(line -> line.startsWith("git-subtree-dir: "));
    }

    public EntryOwner getOwner() {
        return this.owner;
    }

    void setOwner(@NotNull EntryOwner owner) {
        this.owner = owner;
    }

    public int getFlags() {
        return this.flags;
    }

    @Nullable
    public String getLabel() {
        return this.metadata != null ? this.metadata.getLabel() : null;
    }

    @Nullable
    public CommitMetadata getMetadata() {
        return this.metadata;
    }

    @Nullable
    public String getMessage() {
        return this.commit2 != null ? this.commit2.getMessage() : null;
    }

    @Nullable
    public CommitId getAltKey() {
        return this.altKey;
    }

    @Nullable
    public String getAuthorDisplay() {
        CommandArgs author = this.commit2 != null ? this.commit2.getAuthor() : null;
        return author != null ? author.getDisplayName() : null;
    }

    @Nullable
    public String getAuthorName() {
        CommandArgs author = this.commit2 != null ? this.commit2.getAuthor() : null;
        return author != null ? author.getName() : null;
    }

    @Nullable
    public String getAuthorEmail() {
        CommandArgs author = this.commit2 != null ? this.commit2.getAuthor() : null;
        return author != null ? author.getEmail() : null;
    }

    @Nullable
    public Date getAuthorDate() {
        CommandArgs author = this.commit2 != null ? this.commit2.getAuthor() : null;
        return author != null ? author.getDate() : null;
    }

    @Nullable
    public String getCommitterName() {
        CommandArgs committer = this.commit2 != null ? this.commit2.getCommitter() : null;
        return committer != null ? committer.getName() : null;
    }

    @Nullable
    public String getCommitterEmail() {
        CommandArgs committer = this.commit2 != null ? this.commit2.getCommitter() : null;
        return committer != null ? committer.getEmail() : null;
    }

    @Nullable
    public String getCommitterDisplay() {
        CommandArgs committer = this.commit2 != null ? this.commit2.getCommitter() : null;
        return committer != null ? committer.getDisplayName() : null;
    }

    @Nullable
    public Date getCommitterDate() {
        CommandArgs committer = this.commit2 != null ? this.commit2.getCommitter() : null;
        return committer != null ? committer.getDate() : null;
    }

    @Nullable
    public Commit2 getCommit2() {
        return this.commit2;
    }

    public int getParentCount() {
        // Outside lenient mode, calling this before initState has set commit data fails the
        // assertion; in lenient mode the count is then 0.
        Check.assertTrue(Env.isLenient() || this.commit2 != null);
        return this.commit2 != null ? this.commit2.getParents().size() : 0;
    }

    /** Why the commit can't be dragged to another place of its branch (a merge commit), null if it can. */
    @Nullable
    public String getMoveRestriction() {
        return getParentCount() > 1 ? "A merge commit can't be moved." : null;
    }

    @Nullable
    public List getParentIds() {
        return this.commit2 != null ? this.commit2.getParents() : null;
    }

    public boolean isFixed() {
        return this.fixed;
    }

    /** The painted elements of the entry's row. */
    @Override
    @Nullable
    public List<GraphElement> getElements(boolean create) {
        if (this.elements == null && create) {
            this.elements = new ArrayList<>();
        }
        return this.elements;
    }

    /** The painter of the entry's row, set by the last layout. */
    @Override
    public CommitLabelPainter getNode() {
        return (CommitLabelPainter) super.getNode();
    }

    /** An entry's row shows the entry itself, laid out or not. */
    @Override
    @NotNull
    public CommitEntry getCommit() {
        return this;
    }

    /** The first tag among the entry's refs, or null. */
    @Nullable
    public BranchRef2 getTag() {
        for (Object item : this.items) {
            if (item instanceof BranchRef2 ref && ref.isTag()) {
                return ref;
            }
        }
        return null;
    }

    public boolean isDetached() {
        return this.detached;
    }

    @Nullable
    public EntryExtension getExt() {
        return this.ext;
    }

    public void setExt(@Nullable EntryExtension ext) {
        this.ext = ext;
    }

    @NotNull
    public NodeKind getRefKind() {
        return this.refKind;
    }

    @Nullable
    public EntryExtra getExtra() {
        return this.extra;
    }

    public boolean isMarked(CommitEntry childEdge) {
        return this.marked != null && this.marked.contains(childEdge);
    }

    void addMarked(CommitEntry childEdge) {
        // Only current child edges can be marked.
        Check.assertTrue(getParents().contains(childEdge));
        if (this.marked == null) {
            this.marked = new HashSet();
        }
        this.marked.add(childEdge);
    }

    public boolean hasLink(@NotNull CommitEntry childEdge) {
        // Looks only at this entry's own outgoing link map, not at links held by parents.
        return (this.links == null || !this.links.containsKey(childEdge)) ? false : true;
    }

    @NotNull
    public List linksTo(@NotNull CommitEntry childEdge) {
        // Never null: an empty immutable list stands in when nothing is stored for the edge.
        return this.links != null ? (List) this.links.getOrDefault(childEdge, List.of()) : List.of();
    }

    public boolean hasAnyLinks() {
        if (this.links != null && !this.links.isEmpty()) {
            return true;
        }
        // Besides its own outgoing links, an entry counts links that any parent holds for the edge
        // down to it.
        for (CommitEntry entry : getChildren()) {
            if (entry.hasLink(this)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    public Set allLinks() {
        // Gathers the links of all outgoing edges and of every parent's edge to this entry, then
        // returns them as an immutable set without duplicates.
        HashSet hashSet = new HashSet();
        if (this.links != null) {
            for (List list : (Collection<List>) this.links.values()) {
                hashSet.addAll(list);
            }
        }
        for (CommitEntry entry : getChildren()) {
            hashSet.addAll(entry.linksTo(this));
        }
        return Set.copyOf(hashSet);
    }

    // Merges the given links into those already stored for the edge, keeping their order without duplicates.
    void addLinks(@NotNull CommitEntry edge, @NotNull List links) {
        Check.assertTrue(getParents().contains(edge) && !links.isEmpty());
        if (this.links == null) {
            this.links = new HashMap();
        }
        List existing = (List) this.links.get(edge);
        if (existing == null) {
            // The first list for an edge is stored as an immutable copy, so later changes to the
            // caller's list do not reach it.
            this.links.put(edge, List.copyOf(links));
            return;
        }
        // Example: stored [a, b] merged with [b, c] becomes [a, b, c].
        LinkedHashSet merged = new LinkedHashSet(existing);
        merged.addAll(links);
        this.links.put(edge, List.copyOf(merged));
    }

    void initState(@NotNull Commit2 commit2, @Nullable RefInfo ref, @Nullable CommitId altKey, @NotNull BranchStatus status, @NotNull CommitNotes notes, boolean detached) {
        // Sets the commit data that the author, committer, message and parent getters read; until
        // then they return null.
        this.commit2 = commit2;
        this.ref = ref;
        this.altKey = altKey;
        this.status = status;
        this.notes = notes;
        this.detached = detached;
    }

    @Nullable
    public AuxData getAux() {
        return this.aux;
    }

    void setAux(@Nullable AuxData aux) {
        this.aux = aux;
    }

    @Nullable
    public ProxyData getProxy() {
        return this.proxy;
    }

    void setProxy(@NotNull ProxyData proxy) {
        this.proxy = proxy;
    }

    public boolean hasOverrides() {
        return this.overrides != null;
    }

    @Nullable
    List getOverrides() {
        return this.overrides;
    }

    void setOverrides(@Nullable List overrides) {
        this.overrides = overrides;
    }

    boolean isForced() {
        return this.forced;
    }

    void setForced(boolean forced) {
        this.forced = forced;
    }

    void clearPending() {
        // Drops both the pending children and the pending state, whereas clearPendingChildren
        // keeps the state.
        this.pendingChildren = null;
        this.pending = null;
    }

    void clearPendingChildren() {
        this.pendingChildren = null;
    }

    @NotNull
    List<CommitEntry> getPendingChildren() {
        // A read-only view, empty when nothing is pending.
        return this.pendingChildren != null ? Collections.unmodifiableList(this.pendingChildren) : Collections.emptyList();
    }

    void addPendingChild(@NotNull CommitEntry pendingChild) {
        // A pending child must not already be a real child, and must not be queued twice.
        Check.assertTrue(!getParents().contains(pendingChild));
        if (this.pendingChildren == null) {
            this.pendingChildren = new ArrayList();
        }
        Check.assertTrue(!this.pendingChildren.contains(pendingChild));
        this.pendingChildren.add(pendingChild);
    }

    @Nullable
    public PendingState getPending() {
        return this.pending;
    }

    void setPending(@Nullable PendingState pending) {
        this.pending = pending;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    public final int getIdInt() {
        return this.id;
    }

    protected void setId(int i) {
        this.id = i;
    }

    public final boolean isPrivate() {
        return this.root;
    }

    public final void markStale() {
        // Only clears the flag, which is true from construction.
        this.dirty = false;
    }

    @Override
    protected void detach(GraphNode child) {
        // Routing GraphNode's detach through removeChild keeps marks and links in step with edges,
        // and removeChild still calls super.detach to remove the edge itself.
        removeChild((CommitEntry) child);
    }

    @Override
    protected void attach(GraphNode child) {
        // Goes through addChild, which attaches via GraphNode.
        addChild((CommitEntry) child);
    }

    @Override
    @Nullable
    public CommitId getOwnKey() {
        // Returns the node key itself, unlike getKey, which reads the ref's target.
        return (CommitId) super.getNodeKey();
    }

    /** The entry's commit id (its node key); {@code required}: the entry must have one. */
    public CommitId getId(boolean required) {
        return required ? Check.notNull(getOwnKey()) : getOwnKey();
    }
}
