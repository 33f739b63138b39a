/*
 * Copies the selected or pending paths as full paths: each tree key becomes text through
 * TreeKey.toFullPath, while enablement and the copying itself come from CopyPathsAction.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class CopyFilePathAction extends CopyPathsAction
{
    CopyFilePathAction(final Commit commit) {
        super(commit);
    }
    
    @Override
    protected String formatPath(final TreeKey treeKey) {
        return TreeKey.toFullPath(treeKey);
    }
    
    @Override
    protected boolean isCopyable(@NotNull final SelectionContext context) {
        return super.hasPendingChanges((Commit)context);
    }
    
    @Override
    protected void copyToClipboard(@NotNull final Object o) {
        super.copyPathsToClipboard((Commit)o);
    }
}
