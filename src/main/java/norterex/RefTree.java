package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rows of the refs tree. Sorted by name: a detached HEAD, the local branches under "Local Branches", each remote's
 * branches under the remote, then the tags under "Tags"; branches sharing a folder ("feature/") under a folder row.
 * Sorted by date: the refs in the given order, without headings.
 */
final class RefTree {
    private final @NotNull List<RefTreeNode> nodes;

    private RefTree(@NotNull List<RefTreeNode> nodes) {
        this.nodes = List.copyOf(nodes);
    }

    /** The refs in the given order. */
    static @NotNull RefTree ofSorted(@NotNull List<RefItem> refs) {
        List<RefTreeNode> nodes = new ArrayList<>();
        for (RefItem ref : refs) {
            nodes.add(new RefNode(ref, 0));
        }
        return new RefTree(nodes);
    }

    /** The refs grouped under headings, each group in the comparator's order, folders before the refs beside them. */
    static @NotNull RefTree ofSet(@NotNull Collection<RefItem> refs, @NotNull Remotes remotes, @NotNull Comparator<RefItem> order,
                                  boolean numbersDescending) {
        List<RefItem> sorted = new ArrayList<>(refs);
        sorted.sort(order);

        List<RefItem> local = new ArrayList<>();
        List<RefItem> tags = new ArrayList<>();
        Map<String, List<RefItem>> remoteBranches = new LinkedHashMap<>();
        List<RefTreeNode> nodes = new ArrayList<>();
        for (RefItem item : sorted) {
            BranchRef2 ref = item.getRef();
            RemoteInfo remote = ref.getRemoteInfo();
            if (ref.isLocalBranch()) {
                local.add(item);
            } else if (ref.isTag()) {
                tags.add(item);
            } else if (remote != null) {
                remoteBranches.computeIfAbsent(remote.getName(), name -> new ArrayList<>()).add(item);
            } else {
                // HEAD and other refs go first
                nodes.add(new RefNode(item, 0));
            }
        }

        if (!local.isEmpty()) {
            nodes.add(new LabelNode("Local Branches", 0));
            addFolders(nodes, local, "local", 1, numbersDescending);
        }
        for (Remote remote : remotes.getAll()) {
            List<RefItem> branches = remoteBranches.remove(remote.getName());
            nodes.add(new UrlNode(remote, 0));
            if (branches != null) {
                addFolders(nodes, branches, remote.getName(), 1, numbersDescending);
            }
        }
        // remote branches of remotes no longer configured
        remoteBranches.forEach((name, branches) -> {
            nodes.add(new LabelNode(name, 0));
            addFolders(nodes, branches, name, 1, numbersDescending);
        });
        if (!tags.isEmpty()) {
            nodes.add(new LabelNode("Tags", 0));
            addFolders(nodes, tags, "tags", 1, numbersDescending);
        }
        return new RefTree(nodes);
    }

    @NotNull
    List<RefTreeNode> getNodes() {
        return nodes;
    }

    // the refs of a group: a folder row before the refs in it, the refs' order kept within each folder
    private static void addFolders(@NotNull List<RefTreeNode> nodes, @NotNull List<RefItem> refs, @NotNull String group, int depth,
                                   boolean numbersDescending) {
        Map<String, List<RefItem>> folders = new LinkedHashMap<>();
        List<RefItem> plain = new ArrayList<>();
        for (RefItem item : refs) {
            String folder = folderOf(item);
            if (folder != null) {
                folders.computeIfAbsent(folder, f -> new ArrayList<>()).add(item);
            } else {
                plain.add(item);
            }
        }
        List<String> folderNames = new ArrayList<>(folders.keySet());
        folderNames.sort((f1, f2) -> RefComparator.compareNames(f1, f2, numbersDescending));
        for (String folder : folderNames) {
            nodes.add(new RemoteNode(folder, group, depth));
            for (RefItem item : folders.get(folder)) {
                nodes.add(new RefNode(item, depth + 1));
            }
        }
        for (RefItem item : plain) {
            nodes.add(new RefNode(item, depth));
        }
    }

    // "feature/a" of a local branch, "origin/feature/a" of a remote one, "tags/v1/a" of a tag give "feature", "feature", "v1"
    private static @Nullable String folderOf(@NotNull RefItem item) {
        BranchRef2 ref = item.getRef();
        String name = ref.isRemoteBranch() ? ref.getBaseName() : ref.getShortName();
        int slash = name.lastIndexOf('/');
        return slash > 0 ? name.substring(0, slash) : null;
    }
}
