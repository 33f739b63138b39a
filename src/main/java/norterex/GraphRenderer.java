package norterex;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class that renders a graph into a character array.
 */
public class GraphRenderer {

    /**
     * Render a graph into a 3D character array.
     *
     * @param rows The graph's rows.
     * @param branches The branch key map.
     * @param nodeLabelFunction Function to create the node label.
     * @param rowTagFunction Optional function to create the row tag.
     * @param norteRexColors True to render each lane color into its own layer.
     * @return 3D character array. First dimension: Colors. Second dimension: Text lines. Third dimension: Text columns.
     */
    public static char[][][] renderGraph(List rows, BranchIndex branches, Function nodeLabelFunction,
                                         @Nullable Function rowTagFunction,
                                         boolean elementLabels, boolean norteRexColors, boolean addCounts) {
        return renderGraph(rows, branches, nodeLabelFunction, rowTagFunction, (node,edge) -> false,
            elementLabels, norteRexColors, addCounts);
    }

    /**
     * Render a graph into a 3D character array.
     *
     * @param rows The graph's rows.
     * @param branches The branch key map.
     * @param nodeLabelFunction Function to create the node label.
     * @param rowTagFunction Optional function to create the row tag.
     * @param colorFunction Predicate that tells from the node key and the edge value whether the edge is grayed.
     * @param edgeLabelCollection True if edge label collection should be printed.
     * @param norteRexColors True to render each lane color into its own layer.
     * @return 3D character array. First dimension: Colors. Second dimension: Text lines. Third dimension: Text columns.
     */
    @NotNull
    public static char[][][] renderGraph(@NotNull List rows, @NotNull BranchIndex branches, @NotNull Function nodeLabelFunction,
                                         @Nullable Function rowTagFunction, @NotNull BiPredicate colorFunction,
                                         boolean edgeLabelCollection, boolean norteRexColors, boolean addCounts) {
        // Find all edges.
        Set<Object> colors = new HashSet<>();
        List<GraphEdge> edges = new ArrayList<>();
        for (GraphRow row : (List<GraphRow>) rows)
            for (GraphEdge edge : (Set<GraphEdge>) row.getNode().getOutgoing())
                if (!edges.contains(edge)) {
                    if (norteRexColors)
                        colors.add(edge.getLane().getKey());
                    edges.add(edge);
                }

        // Sort the edges by source row, then by target row, then by target key.
        edges.sort((e0, e1) -> {
            int compare = ColorOrder.compare(e0.getFrom().getBottom(), e1.getFrom().getBottom());
            if (compare != 0)
                return compare;

            GraphNode2 n0 = e0.getTo();
            GraphNode2 n1 = e1.getTo();

            compare = ColorOrder.compare(n0.isGiven() ? n0.getBottom() : Integer.MAX_VALUE,
                n1.isGiven() ? n1.getBottom() : Integer.MAX_VALUE);
            if (compare != 0)
                return compare;

            return ColorOrder.compare(branches.get(n0.getCommit()), branches.get(n1.getCommit()));
        });

        // Prepare graph canvases (graph + one character buffer per color + counts if requested).
        CharCanvas[] graphBuffer = new CharCanvas[colors.size() + (addCounts ? 2 : 1)];
        for (int graphColor = 0; graphColor < graphBuffer.length; graphColor++)
            graphBuffer[graphColor] = new CharCanvas();

        // Draw nodes.
        for (GraphRow row : (List<GraphRow>) rows) {
            int nodeColumn = rowOf(row.getNode().getBottom(), null, false);
            int nodeRow = columnOf(row.getNode().getRow());

            // Draw the label into every layer.
            for (CharCanvas graph : graphBuffer) {
                // Draw label.
                String label = Strings.paddedSubstring((String) nodeLabelFunction.apply(row.getNode().getCommit()), 0, 3);
                graph.putChars(nodeColumn, nodeRow - 1, label.charAt(0));
                graph.putChars(nodeColumn, nodeRow, label.charAt(1));
                graph.putChars(nodeColumn, nodeRow + 1, label.charAt(2));
                graph.putChars(nodeColumn + 1, nodeRow, ' ');

                // Draw nesting depth ('P' for two digits or more).
                int nestingDepth = row.getNode().getInfos().getNestingDepth();
                if (nestingDepth != Integer.MAX_VALUE)
                    graph.putChars(nodeColumn, nodeRow + 1, nestingDepth < 10 ? String.valueOf(nestingDepth).charAt(0) : 'P');
            }
        }

        // Draw edges.
        for (GraphEdge edge : edges) {
            // Should the edge be grayed?
            GraphNode2 node = edge.getFrom();
            boolean grayed = colorFunction.test(node.getCommit(), edge.getValue());
            int graphColor = norteRexColors ? edge.getLane().getKey().intValue() + 1 : 0;

            // Draw edge.
            GridPoint position = new GridPoint(rowOf(node.getBottom(), null, false), columnOf(node.getRow()));

            for (PathSegment segment : (List<PathSegment>) edge.getSegments()) {
                // Canvas of the edge's color.
                CharCanvas graph = graphBuffer[graphColor];

                int x = rowOf(segment.getRow(), segment.getAnchor(), true);
                int y = columnOf(segment.getColumn());

                SegmentKind mode = segment.getKind();
                if (mode == SegmentKind.LINE)
                    position = drawVerticalSegment(position, x, y, graph, grayed);
                else if (mode == SegmentKind.CURVE)
                    position = drawCurve(position, x, y, graph, grayed);
                else if (mode == SegmentKind.JUMP)
                    position = new GridPoint(x, y);
                else if (mode == SegmentKind.ARROW_DOWN)
                    position = drawArrowDown(position, x, y, graph);
                else if (mode == SegmentKind.ARROW_UP)
                    position = drawArrowUp(position, x, y, graph);
                else
                    throw new BootstrapException();
            }
        }

        if (norteRexColors)
            mergeColors(Arrays.copyOf(graphBuffer, colors.size() + 1));

        // Collect the edge receiver lists.
        List<StringBuilder> edgeLabels = buildEdgeLabels(edges);

        // Draw row markers and row labels (row tags and optional edge receiver lists) into the graph layer.
        CharCanvas graph = graphBuffer[0];
        for (GraphRow row : (List<GraphRow>) rows) {
            int line = row.getNode().getBottom();
            int nodeColumn = rowOf(line, null, false);
            int nodeRow = columnOf(row.getNode().getTop());

            // Draw the row marker.
            graph.putChars(nodeColumn, nodeRow + 3, '#');

            // Draw row tag and edge receiver list (if requested).
            StringBuilder label = new StringBuilder();
            if (rowTagFunction != null)
                label.append((String) rowTagFunction.apply(row.getNode().getCommit()));
            if (line < edgeLabels.size() && edgeLabelCollection) {
                if (label.length() > 0)
                    label.append(", ");
                label.append(edgeLabels.get(line).toString());
            }
            if (label.length() > 0)
                graph.putChars(nodeColumn, nodeRow + 5, label.toString().toCharArray());
        }

        // Draw node parent/child counts (if requested).
        if (addCounts) {
            graph = graphBuffer[graphBuffer.length - 1];
            for (GraphRow row : (List<GraphRow>) rows) {
                GraphNode2 node = row.getNode();
                int nodeColumn = rowOf(node.getBottom(), null, false);
                int nodeRow = columnOf(node.getRow());

                int children = 0;
                int parents = 0;
                for (GraphEdge edge : (Iterable<GraphEdge>) node.getEdges()) {
                    if (edge.getFrom() == node)
                        children++;
                    if (edge.getTo() == node)
                        parents++;
                }
                graph.putChars(nodeColumn, nodeRow - 1, (char) ('0' + parents));
                graph.putChars(nodeColumn, nodeRow + 1, (char) ('0' + children));
            }
        }

        // Convert the canvases to character arrays.
        char[][][] mesh = new char[graphBuffer.length][][];
        for (int i = 0; i < graphBuffer.length; i++)
            mesh[i] = graphBuffer[i].toArray();
        return mesh;
    }

    /**
     * Print a graph mesh to a PrintWriter for debugging.
     *
     * @param graph The graph mesh character arrays.
     * @param out The PrintWriter.
     * @param norteRexColors True to print all layers, false to print the graph layer only.
     */
    public static void printGraph(char[][][] graph, PrintWriter out, boolean norteRexColors) {
        for (int graphColor = 0; graphColor < (norteRexColors ? graph.length : 1); graphColor++) {
            if (graphColor == 0)
                out.println("=== graph ===");
            else if (graphColor != graph.length - 1)
                out.println("=== color #" + (graphColor - 1) + " ===");
            else if (graphColor == graph.length - 1)
                out.println("=== elements ===");
            else
                throw new BootstrapException();

            char[][] buffer = graph[graphColor];
            for (int lineIndex = 0; lineIndex < buffer.length; lineIndex++) {
                char[] line = buffer[lineIndex];

                String cycle = String.valueOf((lineIndex - 1) / 3);
                String nesting = Strings.pad(cycle, (int) Math.ceil(Math.log10(buffer.length)), ' ') + ": ";

                out.println(((lineIndex - 1) % 3 == 0 ? nesting : Strings.pad("", nesting.length(), ' ')) + new String(line));
            }
        }
        out.flush();
    }

    /**
     * Build a list of StringBuilder instances indexed by level, each one holding a comma-separated list
     * of "(outgoing,incoming)<-receiver" entries.
     *
     * @param edges The edge list to process.
     * @return The StringBuilder list.
     */
    private static List<StringBuilder> buildEdgeLabels(List<GraphEdge> edges) {
        List<StringBuilder> collection = new ArrayList<>();
        for (GraphEdge edge : edges) {
            EdgeCollection edgeCollection = edge.getCollection();
            if (edgeCollection != null)
                for (LaneSpan context : (List<LaneSpan>) edgeCollection.getSpans()) {
                    int contextDepth = context.lane.getLevel();
                    while (collection.size() <= contextDepth)
                        collection.add(new StringBuilder());
                    StringBuilder b = collection.get(contextDepth);
                    for (GraphNode2 n3 : (List<GraphNode2>) context.nodes) {
                        if (b.length() > 0)
                            b.append(", ");
                        b.append("(").append(edge.getFrom().getCommit().toString().trim());
                        b.append(",").append(edge.getTo().getCommit().toString().trim()).append(")<-");
                        b.append(n3.getCommit().toString().trim());
                    }
                }
        }
        return collection;
    }

    /**
     * Draw a vertical segment of an edge in a graph character buffer.
     *
     * @param position The starting point.
     * @param targetColumn The target column.
     * @param targetRow The target row (same as the starting row).
     * @param graph The character buffer.
     * @param grayedEdge True if the edge should be grayed.
     * @return The new position.
     */
    private static GridPoint drawVerticalSegment(GridPoint position, int targetColumn, int targetRow,
                                                 CharCanvas graph, boolean grayedEdge) {
        Check.isTrue(targetRow == position.row);
        for (int x = position.column + 1; x <= targetColumn; x++)
            graph.putChar(x, position.row, '|', grayedEdge);
        return new GridPoint(targetColumn, position.row);
    }

    /**
     * Draw a 45° curve of an edge in a graph character buffer.
     *
     * @param position The starting point.
     * @param targetColumn The target column.
     * @param targetRow The target line.
     * @param graph The character buffer.
     * @param grayedEdge True if the edge should be grayed.
     * @return The new position.
     */
    private static GridPoint drawCurve(GridPoint position, int targetColumn, int targetRow,
                                       CharCanvas graph, boolean grayedEdge) {
        int progress = position.column + 1;
        int distance = targetColumn - progress;

        if (targetRow < position.row) {
            // Upward line.
            int startRow = position.row - 1;
            int endRow = targetRow + 1;

            Check.isTrue(distance == 1 || distance == startRow - endRow);

            // Draw starting curve.
            graph.putChar(progress, startRow, '/', grayedEdge);

            // Draw horizontal line.
            int y;
            for (y = startRow - 1; y - endRow >= distance; y--)
                graph.putChar(progress, y, '_', grayedEdge);

            // Draw diagonal line.
            for (int x = progress + 1; x < targetColumn; x++, y--)
                graph.putChar(x, y, '/', grayedEdge);

            // Draw final curve.
            graph.putChar(targetColumn, endRow, '/', grayedEdge);

        } else if (targetRow > position.row) {
            // Downward line.
            int startRow = position.row + 1;
            int endRow = targetRow - 1;

            Check.isTrue(distance == 1 || distance == endRow - startRow);

            // Draw starting curve.
            graph.putChar(progress, startRow, '\\', grayedEdge);

            // Draw horizontal line.
            int y;
            for (y = startRow + 1; endRow - y >= distance; y++)
                graph.putChar(progress, y, '_', grayedEdge);

            // Draw diagonal line.
            for (int x = progress + 1; x < targetColumn; x++, y++)
                graph.putChar(x, y, '\\', grayedEdge);

            // Draw final curve.
            graph.putChar(targetColumn, endRow, '\\', grayedEdge);

        } else
            // Same row.
            drawVerticalSegment(position, targetColumn, targetRow, graph, grayedEdge);

        return new GridPoint(targetColumn, targetRow);
    }

    /**
     * Draw a downward-pointing arrow for an edge in a graph character buffer.
     *
     * @param position The starting point.
     * @param targetColumn The target column.
     * @param targetRow The target row.
     * @param graph The character buffer.
     * @return The new position.
     */
    private static GridPoint drawArrowDown(GridPoint position, int targetColumn, int targetRow,
                                           CharCanvas graph) {
        Check.isTrue(targetRow == position.row);
        Check.isTrue(targetColumn == position.column);
        graph.putChars(targetColumn, targetRow, 'v');
        return new GridPoint(targetColumn, targetRow);
    }

    /**
     * Draw an upward-pointing arrow for an edge in a graph character buffer.
     *
     * @param position The starting point.
     * @param targetColumn The target column.
     * @param targetRow The target row.
     * @param graph The character buffer.
     * @return The new position.
     */
    private static GridPoint drawArrowUp(GridPoint position, int targetColumn, int targetRow,
                                         CharCanvas graph) {
        Check.isTrue(targetRow == position.row);
        Check.isTrue(targetColumn == position.column);
        graph.putChars(targetColumn, targetRow, '^');
        return new GridPoint(targetColumn, targetRow);
    }

    /**
     * Helper method that merges the colored layers into the first layer.
     *
     * @param graph The graph to merge.
     */
    private static void mergeColors(CharCanvas[] graph) {
        // Merge all colors.
        CharCanvas graphBuffer = graph[0];
        for (int graphColor = 1; graphColor < graph.length; graphColor++) {
            CharCanvas colorBuffer = graph[graphColor];
            for (int line = 0; line < colorBuffer.cells.size(); line++)
                for (int column = 0; column < colorBuffer.cells.get(line).size(); column++) {
                    char char1 = graphBuffer.getCell(line, column);
                    char char2 = colorBuffer.getCell(line, column);
                    if (char2 != ' ') {
                        char merged;
                        if (char1 == ' ' || char1 == '.' || char2 == char1)
                            merged = char2;
                        else if (char2 == '.')
                            merged = char1;
                        else if (char1 == '/' && char2 == '\\' || char1 == '\\' && char2 == '/')
                            merged = 'X';
                        else if (char1 == '|' && char2 == '_' || char1 == '_' && char2 == '|')
                            merged = '+';
                        else if (!Character.isLetterOrDigit(char1))
                            merged = '*';
                        else
                            merged = '&';
                        graphBuffer.putChars(line, column, merged);
                    }
                }
        }
    }

    /**
     * Return the horizontal character buffer position for a column.
     *
     * @param column The column.
     * @return The position.
     */
    private static int columnOf(int column) {
        return column * 3 + 1;
    }

    /**
     * Return the vertical character buffer position for a line.
     *
     * @param line The line.
     * @param side The optional row's side.
     * @param start True to use the upper position for the bottom side.
     * @return The position.
     */
    private static int rowOf(int line, @Nullable Side side, boolean start) {
        int position = line * 3;
        if (side == null)
            position += 1;
        else if (side == Side.BOTTOM)
            position += start ? 1 : 2;
        return position;
    }

}
