/*
 * Copies repository paths: tree keys give getRepositoryPath, and file-set entries take the entry's
 * own repository path through the formatFilePath override instead of first building a root tree
 * key.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class CopyRepositoryPathAction extends CopyPathsAction
{
    CopyRepositoryPathAction(final Commit commit) {
        super(commit);
    }
    
    @Override
    protected String formatPath(final TreeKey treeKey) {
        return treeKey.getRepositoryPath();
    }
    
    @Override
    protected String formatFilePath(final RepositoryEntry entry) {
        return entry.getRepositoryPath();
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
