package norterex;

import org.eclipse.swt.dnd.TableDropTargetEffect;
import org.eclipse.swt.widgets.Table;

/**
 * The drop feedback of the graph table: TreeDropTarget sets FEEDBACK_SELECT (on a row), FEEDBACK_INSERT_BEFORE or
 * FEEDBACK_INSERT_AFTER, which the table's own effect draws, and scrolls near the edges.
 */
final class TreeDropTargetEffect extends TableDropTargetEffect {
    TreeDropTargetEffect(RepositoryContext tree) {
        super((Table) tree.getControl());
    }
}
