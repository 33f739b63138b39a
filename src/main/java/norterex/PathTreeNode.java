package norterex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A directory while a tree is built: its subdirectories and its other entries.
 */
final class PathTreeNode {
    final Map<PathTreeSegment, PathTreeNode> children = new HashMap<>();
    final List<PathTreeEntry> entries = new ArrayList<>();
}
