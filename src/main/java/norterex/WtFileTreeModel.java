/*
 * Answers the per-file questions of the tree model base for working-tree files: where a file is
 * placed, its status icon, how two files compare by status, its origin, and no extra files.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The rows of the working-tree files pane: working-tree files, ordered as its sort and group settings say. */
final class WtFileTreeModel extends TreeModelBase<WorkingTreeFile> {
    WtFileTreeModel(@NotNull SortGroupSettings settings, @NotNull TableView view) {
        super(settings, view);
    }

    @Override
    protected RelativePath getDirectory(@NotNull WorkingTreeFile file) {
        return file.getPath();
    }

    @Override
    @Nullable
    public Brush getFileIcon(@NotNull WorkingTreeFile file) {
        return IconProvider.getIcon(file.getStatus());
    }

    /**
     * Negates ColorOrder.compare of the two status orders before orient gets the reverse flag, so
     * the status ordering is inverted relative to that compare.
     */
    @Override
    protected int compareFiles(@NotNull WorkingTreeFile file1, @NotNull WorkingTreeFile file2, boolean reverse) {
        return ColorOrder.orient(-ColorOrder.compare(file1.getStatus().getOrder(), file2.getStatus().getOrder()), reverse);
    }

    @Override
    @Nullable
    protected FileOrigin getOriginal(@NotNull WorkingTreeFile file) {
        return file.getOrigin();
    }

    @Override
    @Nullable
    protected ChangeBatch getExtraFiles(@NotNull WorkingTreeFile file) {
        return null;
    }
}
