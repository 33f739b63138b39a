/*
 * Adds caller-built labels to a CommitLabelPainter. Each method wraps its arguments in a new
 * CustomItem or TextItem and appends it to the painter's shared element list, so hit tests can
 * find it. It then returns the element's paint result with measure set.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

class LabelFactory implements LabelFactoryApi {
    final CommitLabelPainter owner;

    LabelFactory(CommitLabelPainter owner) {
        this.owner = owner;
    }

    @Override
    public int addItem(Brush content, Object key, Consumer action, int x, int y, int lane, CellStyle style, GC gc) {
        GraphElement element = new CustomItem(content, key, action, owner);
        owner.elements.getElements(true).add(element);
        return element.paint(x, y, lane, true, style, gc);
    }

    @Override
    public int addRefItem(String text, Color bg, Object key, Consumer action, int x, int y, int lane, CellStyle style, GC gc) {
        GraphElement element = new TextItem(text, bg, key, action, owner);
        owner.elements.getElements(true).add(element);
        return element.paint(x, y, lane, true, style, gc);
    }
}
