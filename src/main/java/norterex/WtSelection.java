package norterex;

/** Which part of the working-tree view was selected last: its files or the commit message. */
public final class WtSelection {
    private boolean filesSelected = true;

    public void selectFiles() {
        filesSelected = true;
    }

    public void selectCommit() {
        filesSelected = false;
    }

    public boolean isFilesSelected() {
        return filesSelected;
    }
}
