package norterex;

import org.eclipse.swt.graphics.Color;

/**
 * How an edge of the graph is drawn: the colour schemes set its colour, line style, emphasis and
 * the depth (lane priority) at which it is painted among the other edges.
 */
public interface EdgeStyle {
    void setColor(Color color);

    void setStyle(CommitList commitList);

    void setHighlighted(boolean highlighted);

    void setDimmed(boolean dimmed);

    int getDepth();

    void setLane(int priority);

    void setOverlay(GraphOverlay overlay);
}
