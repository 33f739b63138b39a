/*
 * Copies paths as returned by TreeKey.getRelativePath, turning every forward slash into a
 * backslash when the copyRelativePath.useBackslash setting is on; everything else is
 * CopyPathsAction's behavior.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class CopyRelativePathAction extends CopyPathsAction
{
    CopyRelativePathAction(final Commit commit) {
        super(commit);
    }
    
    @Override
    protected String formatPath(final TreeKey treeKey) {
        final String relativePath = treeKey.getRelativePath();
        // For example src/a.txt becomes src\a.txt with the setting on, and stays unchanged under
        // the default of false.
        return CopyPathsAction.useBackslashProp.getValue() ? relativePath.replace('/', '\\') : relativePath;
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
