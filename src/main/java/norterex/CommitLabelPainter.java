/*
 * Lays out and paints the labels drawn beside a commit node in a graph row, and maps x positions
 * back to those labels. paintItems walks the layout's RefRows for the row context and paints each
 * as a GraphElement. Rows it skips are folded into one RefGroupItem summary, then a route item and
 * a HEAD label are appended, and the painted elements are recorded in the shared ElementList.
 * hitTest and itemsAt read that list and build image providers for the element under a position.
 * setContext has to run before painting, hit testing or getConnectedNodes, since each of them
 * reads the row context.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CommitLabelPainter extends GraphNode2 {
    @NotNull
    final ElementList elements;
    /**
     * Row this node belongs to; null until setContext is called.
     */
    private NodeGraphRow context;

    /**
     * Paints the row part for lane x; paintItems calls it only when record is set and a style is
     * given.
     */
    protected abstract void paintRow(int x, @NotNull SizedCellStyle style, GC gc);

    protected CommitLabelPainter(@NotNull Object value, @NotNull ElementList elementList) {
        super(value);
        elements = elementList;
    }

    @Override
    public String toString() {
        return getCommit().toString();
    }

    /**
     * Collects the targets of those edges of the context row's node that start at this node; every
     * target is cast to CommitLabelPainter, and the returned list is read-only.
     */
    public List<CommitLabelPainter> getConnectedNodes() {
        List<CommitLabelPainter> nodes = new ArrayList<>();
        for (GraphEdge edge : (Set<GraphEdge>) context.getNode().getEdges()) {
            if (edge.getFrom() == this) {
                nodes.add((CommitLabelPainter) edge.getTo());
            }
        }
        return Collections.unmodifiableList(nodes);
    }

    public int paint(int x, boolean record, GC gc, @NotNull GraphLayout layout, @NotNull SizedCellStyle style,
                     boolean withSeparator, @Nullable Counter counter) {
        return paintItems(x, record, gc, layout, style, withSeparator, counter);
    }

    @NotNull
    public NodeGraphRow getContext() {
        return context;
    }

    /**
     * Returns the first edge whose bottom lane equals x, paired with its segment kind for this
     * node; it returns null when no edge matches or when that first match has no kind.
     */
    @Nullable
    public ChangeBatch findEdgeAt(int x) {
        for (GraphEdge edge : (Set<GraphEdge>) getEdges()) {
            if (edge.getLane(this, Side.BOTTOM) == x) {
                SegmentKind kind = edge.getKind(this);
                return kind == null ? null : new ChangeBatch(edge, kind);
            }
        }
        return null;
    }

    /**
     * Scans recorded elements by left edge; an x inside an element's getX..getY range that yields
     * a drawer returns that drawer, and an x within 5 pixels of an element returns a hit without a
     * drawer. Example: for an element spanning 40..80, x=83 gives a drawerless hit, while x=90
     * moves on to the next element.
     */
    @Nullable
    public HitResult hitTest(int x) {
        List<GraphElement> items = elements.getElements(false);
        // With nothing recorded, the whole row counts as a miss.
        if (items == null) {
            return new HitResult(context, null, true);
        }

        for (GraphElement item : items.stream().sorted(Comparator.comparingInt(GraphElement::getX)).toList()) {
            if (x >= item.getX() && x <= item.getY()) {
                AbstractImageProvider drawer = createDrawer(item);
                if (drawer != null) {
                    return new HitResult(context, drawer, false);
                }
            }
            if (x >= (item.getX() - 5) && x <= (item.getY() + 5)) {
                return new HitResult(context, null, false);
            }
        }

        return new HitResult(context, null, true);
    }

    /**
     * Returns the drawers of every element whose getX..getY range contains x, reversed so that
     * elements later in the list come first.
     */
    public List itemsAt(int x) {
        List<GraphElement> items = elements.getElements(false);
        if (items == null) {
            return Collections.emptyList();
        }
        List result = new ArrayList();
        // Drains a copy, so the shared list itself is left unchanged.
        for (List<GraphElement> pending = new ArrayList<>(items); pending.size() > 0; ) {
            GraphElement item = pending.removeFirst();
            if (x >= item.getX() && x <= item.getY()) {
                AbstractImageProvider drawer = createDrawer(item);
                if (drawer != null) {
                    result.add(drawer);
                }
            }
        }
        Collections.reverse(result);
        return result;
    }

    public void setContext(@NotNull NodeGraphRow rowSpan) {
        context = rowSpan;
    }

    public LabelFactoryApi createLabelFactory() {
        return new LabelFactory(this);
    }

    /**
     * Each call of the returned painter adds a new MarkerItem to the shared element list before
     * painting it, and returns the marker's paint result.
     */
    public DragHintPainter createDragHintPainter() {
        return (x, y, cellHeight, style, gc, color) -> {
            GraphElement marker = new MarkerItem(color, this);
            elements.getElements(true).add(marker);
            return marker.paint(x, y, cellHeight, true, style, gc);
        };
    }

    /**
     * Returns the width used, measured from the style's start x. With record set, it first paints
     * the row and moves past x lanes of getTop()+1 pixels plus a 10 pixel gap; for example, x=2
     * with getTop()=14 advances 40 pixels. Without withSeparator it stops once the counter has
     * that position. A null style skips row painting, color handling and element recording.
     */
    private int paintItems(int x, boolean record, GC gc, @NotNull GraphLayout layout, @Nullable SizedCellStyle style,
                           boolean withSeparator, @Nullable Counter counter) {
        int lineHeight = getTop();
        boolean hasStyle = style != null;

        int baseX = layout.getWidth();
        int cellHeight = layout.getHeight();

        // The state saved here is restored in the finally block: font always, and colors and
        // antialias only when a style is present.
        Color origBg = hasStyle ? gc.getBackground() : null;
        Color origFg = hasStyle ? gc.getForeground() : null;
        Font origFont = gc.getFont();
        int origAntialias = hasStyle ? ColorKeys.enableAntialias(gc) : gc.getAntialias();
        try {
            int startX = hasStyle ? style.width : 0;
            int startY = hasStyle ? style.height : 0;
            int curX = startX;
            if (record) {
                if (hasStyle) {
                    paintRow(x, style, gc);
                }
                curX += x * (lineHeight + 1) + 10;
            }

            // The counter gets the x where labels begin, before any label is painted.
            if (counter != null) {
                counter.record(curX);
            }
            if (!withSeparator) {
                return curX - startX;
            }

            gc.setLineWidth(1);
            gc.setFont(Cleanup.getTheme().getFont());
            // hasHead defers a HEAD row to the end, and needSep adds a 5 pixel gap between row
            // labels. forceNext turns on once labels grow wider than cellHeight, and resolved
            // gathers the rows folded into the summary.
            boolean hasHead = false;
            int labelsStartX = curX;
            boolean needSep = false;
            boolean forceNext = false;
            List<RefRow> resolved = new ArrayList<>();

            List<RefRow> layoutRows = layout.getEdgesFor(context);
            List<GraphElement> allDrawers = new ArrayList<>();

            for (int i = 0; i < layoutRows.size(); i++) {
                RefRow row = layoutRows.get(i);
                List<GraphElement> items = new ArrayList<>();
                boolean binaryRow = false;

                // A HEAD row is not painted here but as a HEAD label after everything else;
                // Check.isTrue expects at most one such row.
                if (row.isOnlyFirst()) {
                    binaryRow = Check.notNull(row.getFirst()).isBinary();
                    if (isHeadRef(row)) {
                        Check.isTrue(!hasHead);
                        hasHead = true;
                        continue;
                    }
                } else if (row.isOnlySecond() || row.isSecondAndThird()) {
                    binaryRow = Check.notNull(row.getSecond()).isBinary();
                } else {
                    Check.isTrue(row.isOnlyThird());
                }

                GraphElement drawer = layout.createDrawer(row, this, style, baseX);
                items.add(drawer);

                // If nothing has been folded yet and this last row holds a single ref, overflow is
                // dropped so that ref is painted itself rather than shown as a summary of one.
                if (forceNext && resolved.isEmpty() && row.getPairCount() == 1 && layoutRows.getLast() == row) {
                    forceNext = false;
                }

                boolean skipped = true;
                for (GraphElement item : items) {
                    // A row is painted when it is not resolved and either no overflow has happened
                    // yet or its ref is binary; otherwise it goes to the summary.
                    if ((!forceNext || binaryRow) && !row.isResolved()) {
                        skipped = false;
                        if (needSep) {
                            curX += 5;
                        }

                        needSep = true;
                        // Each label starts one pixel after the current x, and the next x is one
                        // past the returned end.
                        int paintX = curX + 1;
                        allDrawers.add(item);
                        curX = item.paint(paintX, startY, x, true, style, gc) + 1;
                    }
                }

                if (skipped) {
                    resolved.add(row);
                }

                // Overflow sticks once set. Example: with labelsStartX=50 and cellHeight=120,
                // curX=175 gives 125 > 120, so later non-binary rows are summarised.
                forceNext = forceNext | (curX - labelsStartX > cellHeight);
            }

            // All skipped rows become one summary label that shows their ref count, using colors
            // from the style's font when a style exists.
            if (resolved.size() > 0) {
                int paintX = curX + 1;
                Color labelText = hasStyle ? style.font.getTextColor(this, style.highlighted) : null;
                Color fill = hasStyle ? style.font.getHighlightColor(this, style.highlighted) : null;
                Color border = hasStyle ? style.font.getDefaultColor() : null;
                RefGroupItem item = new RefGroupItem(resolved, paintX, labelText, fill, border, this);
                allDrawers.add(item);
                curX = item.paint(paintX, startY, x, true, style, gc) + 1;
            }

            // A route label, if the layout has one for this row, follows after a 5 pixel gap.
            EdgeRoute route = layout.getRouteFor(context);
            if (route != null) {
                RouteItem item = new RouteItem(this, route, baseX);
                curX += 5;
                curX = item.paint(curX, startY, x, true, style, gc);
                allDrawers.add(item);
            }

            // The HEAD label comes last; it gets a gap only if a row label was painted, because
            // only row labels set needSep.
            if (hasHead) {
                if (needSep) {
                    curX += 5;
                }

                HeadLabel item = new HeadLabel(this);
                curX = item.paint(curX, startY, x, true, style, gc);
                allDrawers.add(item);
            }

            // With a style, the recorded list is cleared when nothing was painted, or else this
            // pass's elements are appended to it; without a style the list is left untouched.
            if (hasStyle) {
                if (allDrawers.isEmpty()) {
                    List<GraphElement> list = elements.getElements(false);
                    if (list != null) {
                        list.clear();
                    }
                } else {
                    Joiner.addAll(elements.getElements(true), allDrawers);
                }
            }
            if (allDrawers.size() > 0) {
                curX += 5;
            }

            return curX - startX;
        } finally {
            if (hasStyle) {
                gc.setBackground(origBg);
                gc.setForeground(origFg);
                ColorKeys.restoreAntialias(gc, origAntialias);
            }
            gc.setFont(origFont);
        }
    }

    @Nullable
    private static AbstractImageProvider createDrawer(GraphElement element) {
        return switch (element) {
            case AbstractRefLabel refItem -> {
                ChangeInfo changeInfo = refItem.getStyle();
                yield new RefLabelDrawer(changeInfo, element, refItem);
            }
            case HeadLabel refItem -> new HeadLabelDrawer("HEAD", element);
            case RouteItem routeItem -> {
                EdgeRoute route = routeItem.getRoute();
                yield new CommitLabelDrawer(route, route);
            }
            case RefGroupItem refItem -> new RefSummaryDrawer(refItem.getRows(), refItem);
            case CustomItem customItem -> new CustomItemDrawer(customItem.getKey(), customItem);
            case TextItem textItem -> new CustomTextDrawer(textItem.getKey(), textItem);
            default -> null;
        };
    }

    /**
     * With record set, it first renders into a throwaway image so the element can update its right
     * edge through setY, then sizes the final image from getX to getY inclusive, with getWidth()
     * as its height. The returned SWT image belongs to the caller, who has to dispose it.
     */
    private static Image renderImage(@NotNull GraphElement element, boolean record, @NotNull CellStyle style, @NotNull Display display) {
        int lineHeight = element.getWidth();
        if (record) {
            int width = element.getY() - element.getX() + 1;
            Image tmpImage = new Image(display, width, lineHeight);
            int max = renderTo(element, style, lineHeight, tmpImage);
            element.setY(max);
            tmpImage.dispose();
        }
        int width = element.getY() - element.getX() + 1;
        Image image = new Image(display, width, lineHeight);
        renderTo(element, style, lineHeight, image);
        return image;
    }

    /**
     * Paints at the origin with measure off, disposes the GC even if painting throws, and returns
     * the paint result.
     */
    private static int renderTo(@NotNull GraphElement element, @NotNull CellStyle style, int lineHeight, Image image) {
        GC gc = new GC(image);
        try {
            gc.setAntialias(SWT.ON);
            gc.setLineWidth(1);
            gc.setFont(Cleanup.getTheme().getFont());
            return element.paint(0, 0, lineHeight, false, style, gc);
        } finally {
            gc.dispose();
        }
    }

    /**
     * True only for a first-only row whose ChangeInfo is binary and whose first name is exactly
     * "HEAD".
     */
    private static boolean isHeadRef(@NotNull RefRow row) {
        if (!row.isOnlyFirst()) {
            return false;
        }

        ChangeInfo changeInfo = row.getFirst();
        String refName = row.getFirstName();
        return changeInfo != null && changeInfo.isBinary()
                && "HEAD".equals(refName);
    }
}
