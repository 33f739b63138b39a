package norterex;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The roots a repository's log is built from: the refs it shows (with the extra refs a reveal added) and the additional
 * commits revealed outside them.
 */
public final class LogRoots {
    @NotNull
    private RootSet roots;
    @NotNull
    private final Set<CommitId> additionalRoots = new LinkedHashSet<>();
    @NotNull
    private Set extraRefs = Set.of();

    // the refs of the repository the log shows as well, as they are at each read (null: none)
    @Nullable
    private final Function<GraphData, Set<BranchRef2>> scope;

    public LogRoots(@NotNull RootSet roots) {
        this(roots, null);
    }

    public LogRoots(@NotNull RootSet roots, @Nullable Function<GraphData, Set<BranchRef2>> scope) {
        this.roots = roots;
        this.scope = scope;
    }

    @NotNull
    public synchronized RootSet getRoots() {
        return roots;
    }

    /** Sets the roots; the extra refs are the ones added for a reveal on top of the context's own. */
    public synchronized void setRoots(@NotNull RootSet roots, @NotNull LogContext context, @NotNull Set extraRefs) {
        this.roots = roots;
        this.extraRefs = Set.copyOf(extraRefs);
    }

    public synchronized void addAdditionalRoot(@NotNull CommitId commitId) {
        additionalRoots.add(commitId);
    }

    public synchronized void removeAdditionalRoot(@NotNull CommitId commitId) {
        additionalRoots.remove(commitId);
    }

    @NotNull
    public synchronized Set<CommitId> getAdditionalRoots() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(additionalRoots));
    }

    /** True when the log is rooted at HEAD. */
    public synchronized boolean containsHeadRoot() {
        return roots.getAll().contains(BranchRef2.HEAD);
    }

    /**
     * The refs to log: the root refs and the extra refs, with the commits the context's refs point at and the additional
     * commits as the walk's heads.
     */
    @NotNull
    public synchronized ShownRefs buildRootSnapshot(@NotNull LogContext context) {
        Set refs = new LinkedHashSet(roots.getAll());
        refs.addAll(extraRefs);
        if (scope != null) {
            refs.addAll(scope.apply(context.getOptions().getBranches()));
        }
        final Map<BranchRef2, CommitId> commits = context.getOptions().getBranches().getMap();
        final Set<CommitId> heads = new LinkedHashSet<>(additionalRoots);
        for (Object ref : refs) {
            final CommitId commit = commits.get(ref);
            if (commit != null) {
                heads.add(commit);
            }
        }
        return new ShownRefs(heads, Set.of(), refs);
    }
}
