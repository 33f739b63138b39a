package norterex;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Writes a text picture of each graph layout into a debug directory, together with the roots it
 * was built from. Layouts with fewer connectors than the given minimums are not written; at most
 * limit rows are drawn.
 */
final class DebugSink {
    private static final Logger log = LoggerFactory.getLogger("norterex.log.graph");

    @NotNull
    private final Path directory;
    @NotNull
    private final String filePrefix;
    @NotNull
    private final String name;
    @NotNull
    private final Supplier<List<String>> header;
    private final int minActiveConnectors;
    private final int minInactiveConnectors;
    private final int limit;

    DebugSink(@NotNull Path directory, @NotNull String filePrefix, @NotNull String name, @NotNull Supplier<List<String>> header,
              int minActiveConnectors, int minInactiveConnectors, int limit) {
        this.directory = directory;
        this.filePrefix = filePrefix;
        this.name = name;
        this.header = header;
        this.minActiveConnectors = minActiveConnectors;
        this.minInactiveConnectors = minInactiveConnectors;
        this.limit = limit;
    }

    /**
     * Connectors between two shown rows count as active, connectors that end in an arrow as
     * inactive.
     */
    void write(@NotNull List<? extends GraphRow> rows) {
        int active = 0;
        int inactive = 0;
        for (GraphRow row : rows) {
            for (GraphEdge edge : (Iterable<GraphEdge>) row.getNode().getOutgoing()) {
                if (edge.getTo().isGiven()) {
                    active++;
                } else {
                    inactive++;
                }
            }
        }
        if (active < minActiveConnectors || inactive < minInactiveConnectors) {
            return;
        }

        List<? extends GraphRow> shown = rows.subList(0, Math.min(limit, rows.size()));
        char[][][] graph = GraphRenderer.renderGraph(shown, BranchIndex.of(shown), key -> String.valueOf(((CommitEntry) key).getIdInt()),
                                                     key -> CommitEntry.nameOf((CommitEntry) key), false, false, false);
        Path file = directory.resolve(filePrefix + name + ".txt");
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file, StandardCharsets.UTF_8))) {
            for (String line : header.get()) {
                out.println(line);
            }
            GraphRenderer.printGraph(graph, out, false);
        } catch (IOException e) {
            log.error("Writing graph layout to '" + file + "' failed", e);
        }
    }
}
