package norterex;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Scans the entries a repository's index has (files and submodules alike) below a folder and keeps those its filter
 * accepts; the filter sees each entry as the path relative to the work tree.
 */
final class PathScanner {
    @NotNull
    private final PathFilter filter;
    @NotNull
    private final Repository7 repository;
    private final Set<RelativePath> found = new LinkedHashSet<>();

    private PathScanner(@NotNull PathFilter filter, @NotNull Repository7 repository) {
        this.filter = filter;
        this.repository = repository;
    }

    @NotNull
    static PathScanner create(@NotNull PathFilter filter, @NotNull Repository7 repository) {
        return new PathScanner(filter, repository);
    }

    @NotNull
    RelativePath getRoot() {
        return RelativePath.ROOT;
    }

    void scan(@NotNull RelativePath folder, @NotNull ScanMode mode) throws RepositoryException {
        final String output = repository.run(CommandOutput.NULL, CancelToken.NONE, "ls-files", "-z", "--cached", "--full-name", "--",
                                             folder.isRoot() ? "." : folder.getPath());
        for (String entry : output.split("\0")) {
            if (entry.isEmpty()) {
                continue;
            }
            final Path relative = Path.of(entry);
            if (filter.accepts(relative)) {
                filter.onVisit(relative);
                found.add(RelativePath.of(entry));
            }
        }
    }

    @NotNull
    Set<RelativePath> getFoundPaths() {
        return found;
    }
}
