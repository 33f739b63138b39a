/*
 * Keeps the tree entries of the owner's repository in step with file system paths: accepted paths
 * are added, and removed paths are dropped.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

class TreeEntryHandler implements PathHandler {
    final RepositoryTree owner;
    final ErrorReporter options;

    TreeEntryHandler(RepositoryTree model, ErrorReporter options) {
        this.owner = model;
        this.options = options;
    }

    @Override
    public boolean acceptPath(@NotNull Path systemPath) {
        // Paths that PathFilters rejects relative to the repository root are not added, and false
        // tells the caller they were not accepted.
        if (!PathFilters.accepts(systemPath, owner.repository.getRoot(), options)) {
            return false;
        }

        TreeEntries.add(systemPath, owner.repository);
        return true;
    }

    @Override
    public void removePath(@NotNull Path systemPath) {
        TreeEntries.remove(systemPath, owner.repository);
    }
}
