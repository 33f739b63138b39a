package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The files of a repository tab's working tree as the last scan found them (WorkTreeStatus.readFiles), and whether a
 * scan runs. The scan's owner sets it on the UI thread; the status bar and the files pane listen.
 */
public final class WorkingTreeModel {
    private final List<Runnable> listeners = new ArrayList<>();
    @NotNull
    private List<WorkingTreeFile> files = List.of();
    private boolean scanning;
    @Nullable
    private String error;

    @NotNull
    public List<WorkingTreeFile> getFiles() {
        return files;
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Why the last scan failed; null if it did not. */
    @Nullable
    public String getError() {
        return error;
    }

    public void setScanning(boolean scanning) {
        Cleanup.assertEdt();
        if (this.scanning == scanning) {
            return;
        }
        this.scanning = scanning;
        notifyListeners();
    }

    /** The result of a scan: ends the scan. */
    public void setFiles(@NotNull List<WorkingTreeFile> files) {
        Cleanup.assertEdt();
        this.files = List.copyOf(files);
        this.scanning = false;
        this.error = null;
        notifyListeners();
    }

    /** A scan failed: ends it and keeps the files of the last one. */
    public void setError(@NotNull String error) {
        Cleanup.assertEdt();
        this.scanning = false;
        this.error = error;
        notifyListeners();
    }

    public void addListener(@NotNull Runnable listener) {
        listeners.add(listener);
    }

    private void notifyListeners() {
        for (Runnable listener : List.copyOf(listeners)) {
            listener.run();
        }
    }
}
