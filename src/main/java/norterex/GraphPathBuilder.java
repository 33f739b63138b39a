/*
 * Turns graph edges into PathCanvas objects, one per edge, by acting as the PathSink that receives
 * path segments. start stores the previous canvas in the list, opens a new one and passes it to
 * GraphColors.paintRows together with the edge, its segments and the dashed and unchanged flags.
 * draw appends each segment to the current canvas's SWT Path as a line, rounded curve, move or
 * arrow head, converting grid positions through the mapper. draw needs start to have run first,
 * because the current canvas is null before that. collectPaths must be called after the last edge
 * so that its canvas joins the list.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class GraphPathBuilder implements PathSink {
  private final List paths = new ArrayList<>();
  private final org.eclipse.swt.graphics.GC gc;
  private final GraphColors renderer;
  private final boolean showUnchanged;
  private final boolean dashed;
  private final TransformState colorScheme;
  private final RowInfo lineStyle;
  private PathCanvas currentPath;

  public GraphPathBuilder(org.eclipse.swt.graphics.GC gc, GraphColors renderer, boolean showUnchanged, boolean dashed, TransformState colorScheme, @Nullable RowInfo lineStyle) {
    this.gc = gc;
    this.renderer = renderer;
    this.showUnchanged = showUnchanged;
    this.dashed = dashed;
    this.colorScheme = colorScheme;
    this.lineStyle = lineStyle;
  }

  @Override
  public void draw(@NotNull PathSegment segment, @NotNull GraphCoordinateMapper mapper) {
    SegmentKind kind = segment.getKind();
    if (kind == SegmentKind.LINE) {
      Point point = mapper.toPoint(segment.getColumn(), segment.getRow(), segment.getAnchor());
      currentPath.getPath().lineTo(point.x, point.y);
    } else if (kind == SegmentKind.CURVE) {
      Point point = mapper.toPoint(segment.getColumn(), segment.getRow(), segment.getAnchor());
      float[] points = new float[2];
      // getCurrentPoint2 truncates the start point to whole pixels, so the straight-line check
      // below compares integer positions.
      getCurrentPoint2(points);
      float startX = points[0], startY = points[1];
      float endX = point.x, endY = point.y;
      // Curves must run downward; an upward or flat segment fails this check.
      Check.assertTrue(startY < endY);
      if (startX == endX) {
        currentPath.getPath().lineTo(endX, endY);
        return;
      }
      // Rounded connector: a curve into a straight diagonal, then a curve out of it.
      float dirX = Math.signum(endX - startX);
      float dirY = Math.signum(endY - startY);
      float dx = Math.abs(endX - startX);
      float dy = Math.abs(endY - startY);
      float ratio = Math.abs(dy / dx);
      // The handle length is the smaller of the gap from the end to the next column and the
      // vertical distance, each divided by 2.5: start (10,0), end (24,30) and next column at x 38
      // give min(5.6, 12) = 5.6.
      float handle = Math.min((mapper.toPoint(segment.getColumn() + 1, segment.getRow(), segment.getAnchor()).x - endX) / 2.5F, dy / 2.5F);
      // The horizontal corner offset shrinks as the segment gets steeper: with dx 14 and dy 30 the
      // ratio is about 2.14 and the offset about 2.09, which puts the corners near (12.1, 5.6) and
      // (21.9, 24.4).
      float offset = 0.8F * handle / ratio;
      float bezierStartX = startX, bezierStartY = startY;
      float cornerX = startX + dirX * offset, cornerY = startY + dirY * handle;
      float cornerX2 = endX - dirX * offset, cornerY2 = endY - dirY * handle;
      float bezierEndX = endX, bezierEndY = endY;
      float slope = Math.abs((cornerY2 - cornerY) / (cornerX2 - cornerX));
      // The straight middle part must be less steep than the full start-to-end line; in the
      // example it is about 1.91 against 2.14.
      Check.assertTrue(slope < ratio);
      float sx = bezierStartX, cy = cornerY - offset * slope;
      float c1x = sx + (bezierStartX - sx) * 0.3F, c1y = cy + (bezierStartY - cy) * 0.3F;
      float c2x = sx + (cornerX - sx) * 0.3F, c2y = cy + (cornerY - cy) * 0.3F;
      float ex = bezierEndX, ey2 = cornerY2 + offset * slope;
      float d1x = ex + (cornerX2 - ex) * 0.3F, d1y = ey2 + (cornerY2 - ey2) * 0.3F;
      float d2x = ex + (bezierEndX - ex) * 0.3F, d2y = ey2 + (bezierEndY - ey2) * 0.3F;
      // The path curves into the first corner, runs straight to the second, then curves out to the
      // endpoint; control points sit 30% of the way along their lines toward the anchors.
      currentPath.getPath().cubicTo(c1x, c1y, c2x, c2y, cornerX, cornerY);
      currentPath.getPath().lineTo(cornerX2, cornerY2);
      currentPath.getPath().cubicTo(d1x, d1y, d2x, d2y, bezierEndX, bezierEndY);
    } else if (kind == SegmentKind.JUMP) {
      Point point = mapper.toPoint(segment.getColumn(), segment.getRow(), segment.getAnchor());
      // Jumps start a new subpath without drawing anything.
      moveTo2(point.x, point.y);
    } else if (kind == SegmentKind.ARROW_UP || kind == SegmentKind.ARROW_DOWN) {
      // The arrow head is a third of the row height but at least 4, then reduced by one and
      // rounded down to an even number: height 21 gives 7, then 6; height 24 gives 8, then 7, then
      // 6; small rows give 2.
      int headSize = Math.max(4, mapper.getRowHeight() / 3);
      headSize--;
      if (headSize % 2 != 0) headSize--;
      Point point = mapper.toPoint(segment.getColumn(), segment.getRow(), segment.getAnchor());
      int dy = headSize;
      // SWT y grows downward, so ARROW_UP puts the base below the tip and ARROW_DOWN flips it
      // above; the triangle is headSize wide.
      if (kind == SegmentKind.ARROW_DOWN) dy = -dy;
      currentPath.addArrowPolygon(point.x - headSize / 2, point.y + dy, point.x, point.y, point.x + headSize / 2, point.y + dy);
    }
  }

  @Override
  public void start(GraphEdge edge, List segments) {
    // Stores any canvas still open from the previous edge before replacing it.
    collectPaths();
    currentPath = new PathCanvas(gc, this.colorScheme);
    this.renderer.paintRows(edge, segments, showUnchanged, dashed, currentPath);
  }

  @Override
  public void getCurrentPoint2(float[] points) {
    currentPath.getPath().getCurrentPoint(points);
    points[0] = (int)points[0];
    points[1] = (int)points[1];
  }

  @Override
  public void moveTo2(float x, float y) {
    currentPath.getPath().moveTo(x, y);
  }

  /**
   * Returns the same list on every call, so repeated calls keep adding to it instead of copying
   * it.
   */
  public List collectPaths() {
    if (currentPath != null) {
      paths.add(currentPath);
      currentPath = null;
    }
    return paths;
  }

}
