/*
 * Handles tree nodes whose info carries a revision: only such nodes are visible and accepted.
 * Applying the handler removes that revision's id from the additional roots of the log roots
 * provided by the revision source, and does nothing when either value is missing.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

final class RevisionSelectionHandler extends HandlerBase {
    @NotNull
    private final RevisionSource revisionSource;

    public RevisionSelectionHandler(@NotNull RevisionSource revisionSource, @NotNull LogTreeNode node) {
        super(node);
        this.revisionSource = revisionSource;
        this.init();
    }

    protected boolean hasRevision(@NotNull LogTreeNode node) {
        // Reads the node's commit (loading it if needed), as selectRevision does.
        CommitEntry rev = node.lookupCommit(true, false, false);
        return rev != null;
    }

    protected boolean isVisible(@NotNull LogTreeNode node) {
        return this.hasRevision(node);
    }

    protected void selectRevision(@NotNull LogTreeNode node) {
        CommitEntry revision = node.lookupCommit(true, false, false);
        if (revision == null) {
            return;
        }
        LogRoots desc = this.revisionSource.getLogRoots();
        if (desc == null) {
            return;
        }
        // Removes the revision from the additional roots rather than adding it.
        desc.removeAdditionalRoot(revision.getKey());
    }

    @Override
    protected boolean accepts(@NotNull Item item) {
        return this.hasRevision((LogTreeNode)item);
    }

    @Override
    protected boolean isVisible(@NotNull Object item) {
        return this.isVisible((LogTreeNode)item);
    }

    @Override
    protected void apply(@NotNull Object item) {
        this.selectRevision((LogTreeNode)item);
    }
}
