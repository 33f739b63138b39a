package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Collects the commits of the history pane's selection and the graph's roots they are seen from. */
final class TreeBuilder {
    @NotNull private final CommitViewSettings settings;
    private final List<CommitEntry> commits = new ArrayList<>();
    @Nullable private ShownRefs roots;

    TreeBuilder(@NotNull CommitViewSettings settings) {
        this.settings = settings;
    }

    void add(@NotNull CommitEntry commit) {
        commits.add(commit);
    }

    void add(@Nullable ShownRefs roots) {
        this.roots = roots;
    }

    /** The collected commits, in the order of the given ones; with {@code all}, also those not among them. */
    @NotNull
    List<CommitEntry> build(@NotNull List order, boolean all) {
        final List<CommitEntry> tree = new ArrayList<>();
        for (Object commit : order) {
            if (commits.contains(commit)) {
                tree.add((CommitEntry) commit);
            }
        }
        if (all) {
            for (CommitEntry commit : commits) {
                if (!tree.contains(commit)) {
                    tree.add(commit);
                }
            }
        }
        return tree;
    }
}
