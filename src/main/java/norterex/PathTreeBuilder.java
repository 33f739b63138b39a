/*
 * Builds nested tree objects from flat slash-separated paths. addEntry walks each path's directory
 * segments, creating nodes as needed, and files the last segment as an entry. build stores
 * subtrees bottom-up through the TreeStore, returns the root tree's id and resets the root so the
 * builder can be reused.
 */
package norterex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PathTreeBuilder {
	@NotNull
	private final TreeStore cache;
	private PathTreeNode root;

	public PathTreeBuilder(@NotNull TreeStore cache) {
		this.cache = cache;
		this.root = new PathTreeNode();
	}

	public void addEntry(byte[] path, CommitId key, FileModeType mode) {
		// Only non-tree entries may be added; directories come from path segments.
		Check.assertTrue(mode != FileModeType.TREE);

		PathTreeNode node;
		int sep;
		// For a path a/b/c this creates or reuses nodes a and a/b and leaves path as c once no
		// slash remains.
		for(node = this.root; (sep = indexOfSlash(path)) != -1; path = Arrays.copyOfRange(path, sep + 1, path.length)) {
			PathTreeSegment part = new PathTreeSegment(Arrays.copyOf(path, sep));
			node = node.children.computeIfAbsent(part, (segment) -> {
				return new PathTreeNode();
			});
		}

		node.entries.add(new PathTreeEntry(new PathTreeSegment(path), key, mode));
	}

	public CommitId build() throws RepositoryException {
		CommitId key = buildTree(this.root);
		this.root = new PathTreeNode();
		return key;
	}

	private CommitId buildTree(PathTreeNode node) throws RepositoryException {
		// Child trees are stored first so their ids exist before this tree lists them with TREE
		// mode.
		for (PathTreeSegment part : node.children.keySet()) {
			CommitId key = buildTree(node.children.get(part));
			node.entries.add(new PathTreeEntry(part, key, FileModeType.TREE));
		}

		List entries = new ArrayList();
		// TreeEntryOrder is told which entries are trees, since that affects their order in the
		// stored tree.
		List items = Joiner.sorted((Collection) node.entries, (Comparator<PathTreeEntry>) (o1, o2) -> {
			return TreeEntryOrder.compare(o1.name.bytes, 0, o1.name.bytes.length, o1.mode == FileModeType.TREE, o2.name.bytes, 0, o2.name.bytes.length, o2.mode == FileModeType.TREE);
		});

		for (PathTreeEntry item : (List<PathTreeEntry>) items) {
			entries.add(new BootConfig(item.name.bytes, item.id, item.mode));
		}

		return this.cache.storeTree(entries);
	}

	private static int indexOfSlash(byte[] bytes) {
		for(int i = 0; i < bytes.length; ++i) {
			if (bytes[i] == '/') {
				return i;
			}
		}

		return -1;
	}
}
