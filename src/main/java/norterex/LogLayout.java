package norterex;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The refs of a log's graph as a log context reads them (LogContextImpl; LogCache makes it with LogLayout.of). */
public interface LogLayout {
    /** The branch HEAD is on; null when detached. */
    @Nullable
    BranchRef2 getHead();

    /** The labels of the graph's refs, by name. */
    @NotNull
    Map<String, Set<String>> getRefLabels();

    @NotNull
    MetaInfo getMetaInfo();

    /** The repository's refs the graph is built from. */
    @NotNull
    GraphData getGraphData();

    /**
     * The layout of a log's data: its current branch, the labels of its refs by the commit they point at (branches and tags;
     * the other refs too when meta refs are shown), and the resolved head and whether the log is partial.
     */
    @NotNull
    static LogLayout of(@NotNull LogData logData, @Nullable CommitId head, boolean showMetaRefs, boolean partial) {
        Map<String, Set<String>> labels = new java.util.HashMap<>();
        logData.getBranches().getMap().forEach((ref, commit) -> {
            if (showMetaRefs || ref.isBranch() || ref.isTag()) {
                labels.computeIfAbsent(commit.toString(), c -> new java.util.TreeSet<>()).add(ref.getShortName());
            }
        });
        MetaInfo meta = new Meta(head, partial);
        return new LogLayout() {
            @Override
            public BranchRef2 getHead() {
                return logData.getHead();
            }

            @Override
            public Map<String, Set<String>> getRefLabels() {
                return labels;
            }

            @Override
            public MetaInfo getMetaInfo() {
                return meta;
            }

            @Override
            public GraphData getGraphData() {
                return logData.getBranches();
            }
        };
    }

    /** The meta information of LogLayout.of: the resolved head and whether the log is partial. */
    record Meta(@Nullable CommitId head, boolean partial) implements MetaInfo {
    }
}
