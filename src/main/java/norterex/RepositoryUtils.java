/*
 * Walks upward from a path to collect the enclosing repositories that register it as a submodule.
 * It starts at the repository area containing path. Each step finds the repository area above the
 * current one's parent directory, opens it and scans for the current area's relative path. If that
 * path is found, the parent becomes current and is prepended, so the list runs from outermost to
 * innermost and never includes the starting repository. The walk stops at the filesystem root, at
 * the first missing or non-registering parent, or on a path or repository failure.
 */
package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RepositoryUtils {
    private static final Logger log = LoggerFactory.getLogger("norterex.repository.utils");

    public static @NotNull List<Path> findParentRepositories(@NotNull Path path, @NotNull FileSystemAccess context, @NotNull ClientEnvironmentFactory repositoryFactory) {
        Path repositoryArea = RepositoryAreas.find(path, context);
        if (repositoryArea == null) {
            // No repository around path gives an empty immutable list. Otherwise the result is a
            // new ArrayList, which may still be empty.
            return Collections.emptyList();
        } else {
            List<Path> parentRepositories = new ArrayList<>();

            while (true) {
                Path subdirectory = repositoryArea.getParent();
                if (subdirectory == null) {
                    break;
                }
                // The parent must differ from the current area after normalization, so every
                // iteration moves strictly upward and the loop ends.
                Check.isTrue(!subdirectory.normalize().equals(repositoryArea.normalize()));
                Path parentRepositoryArea = RepositoryAreas.find(subdirectory, context);
                if (parentRepositoryArea == null) {
                    break;
                }

                RelativePath relativeSubdirectoryPath = PathRelations.getRelativePath(parentRepositoryArea, repositoryArea);
                if (relativeSubdirectoryPath == null) {
                    log.debug("Failed to determine relative path between '" + repositoryArea + "' and '" + parentRepositoryArea + "'");
                    break;
                }

                try {
                    try (Repository7 parentRepository = repositoryFactory.createClientEnvironment(new RepositoryLocation(parentRepositoryArea))) {
                        Repository7 context1 = parentRepository;
                        // The scanner is limited to an exact spec for the child's relative path,
                        // so a recursive scan reports that path only if the parent repository
                        // knows it.
                        PathScanner walker = PathScanner.create(PathFilter.of(Collections.singleton(new PathSpec(relativeSubdirectoryPath, PathSpecKind.EXACT))), context1);
                        walker.scan(walker.getRoot(), ScanMode.RECURSIVE);
                        if (walker.getFoundPaths().contains(relativeSubdirectoryPath)) {
                            // On success the parent becomes current and goes to the front of the
                            // list, and continue skips the final break. For example, if /w
                            // registers lib and /w/lib registers sub, starting in /w/lib/sub
                            // yields [/w, /w/lib]. The parent repository is closed when the try
                            // block exits.
                            repositoryArea = parentRepositoryArea;
                            parentRepositories.addFirst(repositoryArea);
                            continue;
                        }

                        log.debug("Parent repository '" + parentRepositoryArea + "' does not know about submodule '" + relativeSubdirectoryPath + "', hence stopping now.");
                    }
                } catch (RepositoryException exception) {
                    // A repository failure is only logged at debug level. It then ends the walk,
                    // and the areas found so far are returned.
                    log.debug(exception.getMessage());
                }
                break;
            }

            return parentRepositories;
        }
    }
}
