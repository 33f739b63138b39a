package norterex;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request to reveal commits in a log graph, handed to its RevealProvider: the items to reveal (commits, or a ref's head),
 * how the selection changes (mode), and the revealer's context once it runs. The controller marks each item it revealed
 * (addItem); the request is done once every item is.
 */
public final class RevealRequest {
    @NotNull
    private final Set<RevealItem> items;
    @NotNull
    private final Set<RevealItem> revealed = new HashSet<>();
    @NotNull
    private final RevealMode mode;
    private final boolean selectAfter;
    private final boolean strict;
    private final boolean focusOnly;
    @Nullable
    private Object source;
    @Nullable
    private RevealContext context;
    /** Whether the request still waits for its view (a handler hands it on as no longer pending). */
    private boolean pending = true;

    public RevealRequest(@NotNull CommitId commit) {
        this(Collections.singleton(new CommitRevealItem(Set.of(commit))), RevealMode.SET, true, false, false);
    }

    public RevealRequest(@NotNull CommitId commit, @Nullable LabelPair ref, @NotNull RevealMode mode, boolean selectAfter, boolean strict) {
        this(ref != null ? Set.of(new CommitRevealItem(Set.of(commit)), new RefRevealItem(commit, ref, false)) : Set.of(new CommitRevealItem(Set.of(commit))),
             mode, selectAfter, strict, false);
    }

    public RevealRequest(@NotNull Set items, @NotNull RevealMode mode, boolean selectAfter, boolean strict, boolean focusOnly) {
        this.items = new LinkedHashSet<>((Set<RevealItem>)items);
        this.mode = mode;
        this.selectAfter = selectAfter;
        this.strict = strict;
        this.focusOnly = focusOnly;
    }

    /** The request as it applies to the view now, or null when it no longer applies (no target, or the view is gone). */
    @Nullable
    public static RevealRequest resolve(@Nullable RevealRequest request, @NotNull CommitPanel view) {
        if (request == null || !request.hasTarget() || view.isDisposed()) {
            return null;
        }
        return request;
    }

    /** The commits to show and select. */
    @NotNull
    public Set<CommitId> getCommitIds() {
        Set<CommitId> commits = new LinkedHashSet<>();
        for (RevealItem item : items) {
            if (item instanceof CommitRevealItem commitItem) {
                commits.addAll(commitItem.getCommits());
            } else if (item instanceof RefRevealItem refItem) {
                commits.add(refItem.getCommit());
            }
        }
        return commits;
    }

    /** The refs whose heads are to be revealed (they have to be among the log's roots). */
    @NotNull
    public Set<BranchRef2> getRefs() {
        Set<BranchRef2> refs = new LinkedHashSet<>();
        for (RevealItem item : items) {
            if (item instanceof RefRevealItem refItem && refItem.getRef() instanceof RefAddress address && address.getRef() != BranchRef2.NONE) {
                refs.add(address.getRef());
            }
        }
        return refs;
    }

    /** Splits the targets: the refs become log roots, the commits additional roots. */
    public void collectTargets(@NotNull Set refs, @NotNull Set commits) {
        refs.addAll(getRefs());
        commits.addAll(getCommitIds());
    }

    @NotNull
    public Set<RevealItem> getItems() {
        return items;
    }

    /** Marks an item as revealed. */
    public void addItem(@NotNull RevealItem item) {
        revealed.add(item);
    }

    public boolean hasTarget() {
        return !items.isEmpty();
    }

    public boolean isDone() {
        return revealed.containsAll(items);
    }

    @NotNull
    public RevealMode getMode() {
        return mode;
    }

    /** The revealed commits replace the selection (rather than extend it). */
    public boolean isReplace() {
        return mode == RevealMode.SET;
    }

    public boolean isSelectAfter() {
        return selectAfter;
    }

    /** A strict request fails when one of its refs is not among the log's roots. */
    public boolean isStrict() {
        return strict;
    }

    public boolean isFocusOnly() {
        return focusOnly;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setSource(@Nullable Object source) {
        this.source = source;
    }

    public void setContext(@NotNull RevealContext context) {
        this.context = context;
    }

    @Override
    public String toString() {
        return "reveal " + getCommitIds() + (source != null ? " from " + source : "") + (context != null ? " in " + context : "") + (pending ? "" : " (handed on)");
    }
}
