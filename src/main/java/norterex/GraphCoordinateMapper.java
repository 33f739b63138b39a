package norterex;

import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.NotNull;

/** Places the graph's lanes and rows on the table: the point of a lane in a row at the anchor (top, middle, bottom). */
interface GraphCoordinateMapper {
    @NotNull
    Point toPoint(int column, int row, @NotNull Side anchor);

    int getRowHeight();
}
