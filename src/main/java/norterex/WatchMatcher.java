/*
 * Tests whether a FileEvent covers a path by the event's scope: EXACT needs equal paths, CHILDREN
 * accepts the path or its parent, and RECURSIVE needs a non-null getRelativePath from the event
 * path; other scopes throw BootstrapException.
 */
package norterex;

import java.nio.file.Path;

public class WatchMatcher {
    public static boolean matches(FileEvent event, Path path) {
        Path eventPath = event.getPath();
        WatchScope scope = event.getKind();
        if (scope == WatchScope.EXACT) {
            return eventPath.equals(path);
        } else if (scope == WatchScope.CHILDREN) {
            return eventPath.equals(path) || eventPath.equals(path.getParent());
        } else if (scope == WatchScope.RECURSIVE) {
            return PathRelations.getRelativePath(eventPath, path) != null;
        } else {
            throw new BootstrapException();
        }
    }
}
