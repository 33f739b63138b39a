/*
 * Resolves colors and styles for refs drawn in the graph. All five colors are looked up once from
 * ColorLookup keys at construction; colorFor then classifies a ref by its type and branch kind,
 * while pickRefStyle chooses a RefStyle from a commit's tag, stash and ref data.
 */
package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

public final class GraphRefColors implements RefColorProvider, RefStyleProvider {
    // tag ref
    private final Color tagColor;
    // local branch ref
    private final Color localBranchColor;
    // remote branch ref
    private final Color remoteBranchColor;
    // other refs
    private final Color otherBranchColor;
    // border
    private final Color borderColor;

    public GraphRefColors(@NotNull ColorLookup colorLookup) {
        tagColor = colorLookup.getColor("graph.tag");
        localBranchColor = colorLookup.getColor("graph.branch.local");
        remoteBranchColor = colorLookup.getColor("graph.branch.remote");
        otherBranchColor = colorLookup.getColor("graph.branch.other");
        borderColor = colorLookup.getColor("graph.ref.border");
    }

    @Override
    public Color colorFor(ChangeInfo ref) {
        // Tag-colored and revision refs are answered before the cast below; any other ref must be
        // a BranchChangeInfo or the cast throws ClassCastException.
        if (ref instanceof TagColoredRef) {
            return tagColor;
        }

        if (ref instanceof RevisionNode) {
            return tagColor;
        }

        BranchRef2 branchRef = ((BranchChangeInfo) ref).getRef();

        // Checks run tag, remote, local in that order, so the first matching kind wins and a ref
        // matching none gets the other-branch color.
        if (branchRef.isTag()) {
            return tagColor;
        }

        if (branchRef.isRemoteBranch()) {
            return remoteBranchColor;
        }

        if (branchRef.isLocalBranch()) {
            return localBranchColor;
        }

        return otherBranchColor;
    }

    @Override
    public Color getBorderColor() {
        return borderColor;
    }

    @NotNull
    public RefStyle pickRefStyle(@NotNull CommitEntry commit) {
        // A tag outranks a stash, which outranks the commit's own ref; the fixed flag only matters
        // in the tag and no-ref cases, so a fixed stash still gets STASH.
        final boolean focused = commit.isFixed();
        if (commit.getTag() != null) {
            return focused ? RefStyle.TAG_FOCUSED : RefStyle.TAG;
        } else if (commit.getStashId() != null) {
            return RefStyle.STASH;
        }
        final RefInfo ref = commit.getRef();
        if (ref != null) {
            return ref.getStyle();
        } else {
            return focused ? RefStyle.FOCUSED : RefStyle.NORMAL;
        }
    }

    @Override
    @NotNull
    public RefStyle pickStyle(@NotNull NodeGraphRow graphRow) {
        // Rows passed here must be CommitEntry instances for the cast to succeed.
        return pickRefStyle((CommitEntry) graphRow);
    }
}
