/*
 * Contract for painting a line's change markers with an SWT GC.
 */
package norterex;

import org.eclipse.swt.graphics.GC;

public interface ModelPainter {

    void paint(int lineIndex, int x1, int x2, ChangeMarker lineChanges, GC gc);

    void setModel(ChangeMarker model);

}
