package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The rows of a table of files: their order as the sort and group settings say, their labels and icons. */
abstract class TreeModelBase<T extends FileEntry> {
    public static final String DEFAULT_COLUMN = "Name";

    private final @NotNull SortGroupSettings settings;

    protected TreeModelBase(@NotNull SortGroupSettings settings, @NotNull TableView view) {
        this.settings = settings;
        settings.addListener(view::refresh);
    }

    /** The path the file is listed under. */
    protected abstract RelativePath getDirectory(@NotNull T file);

    @Nullable
    public abstract Brush getFileIcon(@NotNull T file);

    /** Compares the files' states, for grouping by state. */
    protected abstract int compareFiles(@NotNull T file1, @NotNull T file2, boolean reverse);

    /** Where a renamed or copied file came from. */
    @Nullable
    protected abstract FileOrigin getOriginal(@NotNull T file);

    @Nullable
    protected abstract ChangeBatch getExtraFiles(@NotNull T file);

    /** The files grouped by state or extension as set, each group sorted by path or by file name. */
    @NotNull
    List<T> sort(@NotNull Collection<T> files) {
        Comparator<T> order = switch (settings.getGroupBy()) {
            case State -> (a, b) -> compareFiles(a, b, false);
            case Extension -> Comparator.comparing(file -> extensionOf(getDirectory(file)), ColorOrder.ORDER);
            case None -> (a, b) -> 0;
        };
        Comparator<T> byPath = Comparator.comparing(file -> getDirectory(file).getPath(), ColorOrder.ORDER);
        if (settings.isSortByName()) {
            order = order.thenComparing(file -> getDirectory(file).getName(), ColorOrder.ORDER);
        }
        List<T> sorted = new ArrayList<>(files);
        sorted.sort(order.thenComparing(byPath));
        return sorted;
    }

    /** The path, or the name and its folder when sorted by name; a renamed or copied file also names its origin. */
    @NotNull
    String getLabel(@NotNull T file) {
        RelativePath path = getDirectory(file);
        String label = settings.isSortByName() && !path.getParent().isRoot()
                       ? path.getName() + " - " + path.getParent().getPath()
                       : path.getPath();
        FileOrigin origin = getOriginal(file);
        return origin != null && !origin.getPath().equals(file.getPath())
               ? label + " (from " + origin.getPath().getPath() + ")"
               : label;
    }

    @NotNull
    private static String extensionOf(@NotNull RelativePath path) {
        String name = path.getName();
        int dot = FileNameUtil.indexOfExtension(name);
        return dot >= 0 ? name.substring(dot + 1) : "";
    }
}
