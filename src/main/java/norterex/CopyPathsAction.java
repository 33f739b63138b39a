/*
 * Base for the copy-path commands on a Commit. The static factories build the full-path,
 * relative-path and repository-path variants, which differ only in how formatPath, and in one case
 * formatFilePath, turn an entry into text. isCopyable allows copying when the selection, file set
 * or entry list holds anything, and copyPathsToClipboard collects the formatted paths, removes
 * duplicates, passes them through Joiner.toSortedList and puts them on the clipboard one per line.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public abstract class CopyPathsAction extends SelectionAction
{
    /**
     * Shared setting that CopyRelativePathAction reads to choose backslash separators.
     */
    static final BooleanProp useBackslashProp;
    
    protected abstract String formatPath(final TreeKey treeKey);
    
    public static Action2 createAbsolutePathAction(final Commit commit) {
        return new CopyFilePathAction(commit);
    }
    
    public static Action2 createRelativePathAction(final Commit commit) {
        return new CopyRelativePathAction(commit);
    }
    
    public static Action2 createRepositoryPathAction(final Commit commit) {
        return new CopyRepositoryPathAction(commit);
    }
    
    CopyPathsAction(@NotNull final Commit commit) {
        super(commit);
        this.initialize();
    }
    
    protected final boolean hasPendingChanges(@NotNull final Commit commit) {
        // A selection with entries decides at once; otherwise any file in the file set or any
        // entry in the entry list counts.
        if (commit.getSelection().hasEntries()) {
            return true;
        }
        final FileSet fileSet = commit.getFileSet();
        final EntryList entryList = commit.getEntryList();
        return fileSet.size() > 0 || entryList.getEntries().size() > 0;
    }
    
    @Override
    protected boolean shouldRefresh() {
        return true;
    }
    
    protected final void copyPathsToClipboard(@NotNull final Commit commit) {
        final EntryList entryList = commit.getEntryList();
        final EntrySelection selection = commit.getSelection();
        final FileSet fileSet = commit.getFileSet();
        // A set, so a path that formats to the same text from both the file set and the entry list
        // is copied once.
        final HashSet<String> paths = new HashSet<String>();
        final Collection selected = selection.getEntries();
        // A non-empty selection is copied on its own; the file set and entry list are used only
        // when nothing is selected.
        if (selected.size() > 0) {
            final Iterator<SelectedEntry> selectedIterator = selected.iterator();
            while (selectedIterator.hasNext()) {
                paths.add(this.formatPath(selectedIterator.next().getTreeKey()));
            }
        }
        else {
            final Iterator fileIterator = fileSet.getFiles().iterator();
            while (fileIterator.hasNext()) {
                paths.add(this.formatFilePath((RepositoryEntry)fileIterator.next()));
            }
            final Iterator entryIterator = entryList.getEntries().iterator();
            while (entryIterator.hasNext()) {
                paths.add(this.formatPath(((ListEntry)entryIterator.next()).getTreeKey()));
            }
        }
        final Iterator lineIterator = Joiner.toSortedList((Collection)paths).iterator();
        final StringBuilder sb = new StringBuilder();
        while (lineIterator.hasNext()) {
            final String line = (String)lineIterator.next();
            // The newline goes only between lines, so two paths give a and b separated by one
            // newline with none at the end, and no paths give an empty string.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        Cleanup.copyToClipboard(sb.toString());
    }
    
    /**
     * Default for file-set entries: wraps the entry's file in a tree key at RelativePath.ROOT so
     * that formatPath can format it; subclasses may override this.
     */
    protected String formatFilePath(final RepositoryEntry entry) {
        return this.formatPath(TreeKeys.create(entry.getFile(), RelativePath.ROOT));
    }
    
    @Override
    protected boolean isCopyable(@NotNull final SelectionContext context) {
        return this.hasPendingChanges((Commit)context);
    }
    
    @Override
    protected void copyToClipboard(@NotNull final Object o) {
        this.copyPathsToClipboard((Commit)o);
    }
    
    static {
        useBackslashProp = (BooleanProp)new UseBackslashProp();
    }
}
