/*
 * Supplies the table's tree model for commit files: each file is placed under its display path,
 * drawn with the icon the icon provider gives, sorted by status order, and linked to its origin
 * when it has one. No extra files are ever added beside a file.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class CommitFileTreeModel extends TreeModelBase<CommitFile> {
    CommitFileTreeModel(CommitFilesPanel panel, SortGroupSettings model, TableView comp) {
        super(model, comp);
    }

    @Override
    protected RelativePath getDirectory(@NotNull CommitFile file) {
        return file.getDisplayPath();
    }

    @Override
    @Nullable
    public Brush getFileIcon(@NotNull CommitFile file) {
        return IconProvider.getIcon(file);
    }


    @Override
    protected int compareFiles(@NotNull CommitFile file1, @NotNull CommitFile file2, boolean reverse) {
        FileStatus status1 = file1.getStatus();
        FileStatus status2 = file2.getStatus();
        // The status comparison is negated so files with a larger status order sort first, and the
        // reverse flag is then applied through ColorOrder.orient.
        return ColorOrder.orient(-ColorOrder.compare(status1.getOrder(), status2.getOrder()), reverse);
    }

    @Override
    @Nullable
    protected FileOrigin getOriginal(@NotNull CommitFile file) {
        return file.getOrigin();
    }

    @Override
    @Nullable
    protected ChangeBatch getExtraFiles(@NotNull CommitFile file) {
        return null;
    }
}
