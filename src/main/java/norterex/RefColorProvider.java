package norterex;

import org.eclipse.swt.graphics.Color;

/**
 * The colours of the graph's ref labels.
 */
public interface RefColorProvider {
    Color colorFor(ChangeInfo ref);

    Color getBorderColor();
}
