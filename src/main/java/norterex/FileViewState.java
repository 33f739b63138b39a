package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The working-tree files pane as the commit pane, the changes pane and the actions read it: its files and its selection. */
public final class FileViewState {
    public static final FileViewState EMPTY = new FileViewState(List.of(), List.of(), false);

    @NotNull
    private final List<WorkingTreeFile> files;
    @NotNull
    private final List<WorkingTreeFile> selected;
    private final boolean focused;

    public FileViewState(@NotNull List<WorkingTreeFile> files, @NotNull List<WorkingTreeFile> selected, boolean focused) {
        this.files = List.copyOf(files);
        this.selected = List.copyOf(selected);
        this.focused = focused;
    }

    /** All files of the working tree that git status lists, whether the pane's filter shows them or not. */
    @NotNull
    public List<WorkingTreeFile> getFiles() {
        return files;
    }

    @NotNull
    public List<WorkingTreeFile> getSelected() {
        return selected;
    }

    public boolean hasFocus() {
        return focused;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FileViewState other && files.equals(other.files) && selected.equals(other.selected)
               && focused == other.focused;
    }

    @Override
    public int hashCode() {
        return files.hashCode() * 31 + selected.hashCode();
    }
}
