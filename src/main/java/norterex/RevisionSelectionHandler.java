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

    public RevisionSelectionHandler(@NotNull RevisionSource revisionSource, @NotNull TreeNode node) {
        super(node);
        this.revisionSource = revisionSource;
        this.init();
    }

    protected boolean hasRevision(@NotNull TreeNode node) {
        // Calls getInfo(true) and expects a non-null result, as selectRevision does.
        RevisionInfo rev = node.getInfo(true).getRevision();
        return rev != null;
    }

    protected boolean isVisible(@NotNull TreeNode node) {
        return this.hasRevision(node);
    }

    protected void selectRevision(@NotNull TreeNode node) {
        RevisionInfo revision = node.getInfo(true).getRevision();
        if (revision == null) {
            return;
        }
        LogRoots desc = this.revisionSource.getLogRoots();
        if (desc == null) {
            return;
        }
        // Removes the revision from the additional roots rather than adding it.
        desc.removeAdditionalRoot(revision.getRevisionId());
    }

    @Override
    protected boolean accepts(@NotNull Item item) {
        return this.hasRevision((TreeNode)item);
    }

    @Override
    protected boolean isVisible(@NotNull Object item) {
        return this.isVisible((TreeNode)item);
    }

    @Override
    protected void apply(@NotNull Object item) {
        this.selectRevision((TreeNode)item);
    }
}
