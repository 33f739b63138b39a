/*
 * Records what a directory scan covered: directories with their watch depth, individually listed
 * files, and every ancestor of both. markRoots folds in known roots that the scan did not reach.
 * isScanned and isExcluded answer coverage questions from the stored depths and files, and
 * toNodeMap exports the directory depths as a RootMap.
 */
package norterex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScanState {
  private static final Logger LOG = LoggerFactory.getLogger("norterex.model.scanner");
  private final Map<RelativePath, WatchScope> directoryToDepth = new HashMap();
  private final Set<RelativePath> files = new HashSet();
  private final Set<RelativePath> parents = new HashSet();

  public static void markRoots(@Nullable ScanState scanner, @NotNull RootMap existingRoots, @NotNull Set<String> additionalForbiddenRoots) {
    if (scanner != null) {
      Set<RelativePath> nodes = existingRoots.keys();

      for(RelativePath root : nodes) {
        // A root is added only if no recorded depth covers it, it is not already excluded, and
        // none of its ancestors matches a forbidden root.
        if (root != null && !scanner.isScanned(root) && !scanner.isExcluded(root) && !PathFilter.matchesAny(PathRelations.ancestorsOf(root), additionalForbiddenRoots)) {
          // The EMPTY depth plus a file entry makes a later isScanned and isExcluded both true for
          // this root.
          scanner.putDepth(root, WatchScope.EMPTY);
          if (!root.isRoot()) {
            scanner.addFile(root);
          } else {
            LOG.error("Unscanned root path encountered.");
          }
        }
      }

    }
  }

  @Override
  public String toString() {
    return "directoryToDepth=" + this.directoryToDepth + ";files=" + this.files + ";parents=" + this.parents;
  }

  public void putDepth(@NotNull RelativePath path, @Nullable WatchScope depth) {
    if (depth != null) {
      // an infinite depth is recorded as immediate children only
      this.directoryToDepth.put(path, depth != WatchScope.INFINITY ? depth : WatchScope.IMMEDIATES);
      // Only the path's ancestors go into parents. The path itself is tracked through
      // directoryToDepth.
      RelativePath parent = path.getParent();
      if (parent != null) {
        this.addParents(parent);
      }

    }
  }

  public void addFile(RelativePath path) {
    this.files.add(path);
    this.addParents(path.getParent());
  }

  public RootMap toNodeMap() {
    RootMap map = new RootMap();

    for(Object o : this.directoryToDepth.keySet()) {
      RelativePath path = (RelativePath)o;
      map.put(path, this.directoryToDepth.get(path));
    }

    return map;
  }

  public Set<RelativePath> getFiles() {
    // A copy is returned, so callers cannot change the scan state through it.
    return new HashSet(this.files);
  }

  public boolean isEmpty() {
    return this.directoryToDepth.isEmpty() && this.files.isEmpty();
  }

  public boolean isScanned(RelativePath path) {
    RelativePath parent = path.getParent();
    WatchScope depth = parent != null ? this.directoryToDepth.get(parent) : null;
    // A path is scanned when its parent was watched at least to immediate children, or when the
    // path has its own depth entry.
    if (depth != null && WatchScope.covers(depth, WatchScope.IMMEDIATES)) {
      return true;
    } else {
      WatchScope ownDepth = this.directoryToDepth.get(path);
      return ownDepth != null;
    }
  }

  public boolean isExcluded(RelativePath path) {
    WatchScope depth = this.directoryToDepth.get(path.getParent());
    // A parent watched to FILES depth covers its direct files; otherwise only an explicitly added
    // file counts.
    if (depth != null && WatchScope.covers(depth, WatchScope.FILES)) {
      return true;
    }

    return this.files.contains(path);
  }

  private void addParents(RelativePath path) {
    // The recursion stops at the first ancestor already present. Its own ancestors were added when
    // it was, so the set stays closed under getParent.
    if (this.parents.add(path)) {
      RelativePath parent = path.getParent();
      if (parent != null) {
        this.addParents(parent);
      }

    }
  }
}
