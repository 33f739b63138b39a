/*
 * Whole-table drop target where a DropPolicy alone decides. The pointer position and target row
 * are ignored: acceptDrop returns 1 when the policy accepts the items and 0 otherwise, and
 * performDrop hands the items to the policy.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Point;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("WeakerAccess")
public final class TableItemDropTarget extends TableDropBase {

    private final DropPolicy policy;

    public static void install(@NotNull final TableView tableView,
                               @NotNull final DropPolicy policy) {
        new TableItemDropTarget(tableView, policy);
    }

    private TableItemDropTarget(@NotNull final TableView tableView,
                                @NotNull final DropPolicy policy) {
        super(tableView);
        this.policy = policy;
    }

    @Override
    protected int acceptDrop(@NotNull final List draggedItems,
                             @NotNull final Point mousePos,
                             @NotNull final TableView targetView) {
        if (!policy.canDrop(draggedItems)) {
            return 0;
        }

        return 1;
    }

    @Override
    protected void performDrop(@NotNull final List draggedItems,
                               final int targetIndex,
                               @NotNull final TableView targetView) {
        // The index argument is not forwarded, so every accepted drop reaches the policy the same
        // way.
        policy.drop(draggedItems);
    }
}
