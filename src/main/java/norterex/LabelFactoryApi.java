/*
 * Lets callers add a brush-painted item or a text label with a background color to a row, each
 * returning a paint result.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

public interface LabelFactoryApi {
    int addItem(Brush content, Object key, Consumer action, int x, int y, int level, CellStyle style, GC gc);
    int addRefItem(String text, Color bg, Object key, Consumer action, int x, int y, int level, CellStyle style, GC gc);
}
