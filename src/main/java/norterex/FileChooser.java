package norterex;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Asks the user for a file to open. */
public final class FileChooser {
    @Nullable
    private final FileFilter filter;
    @Nullable
    private final String fileName;
    @NotNull
    private final String title;

    private FileChooser(@Nullable FileFilter filter, @Nullable String fileName, @NotNull String title) {
        this.filter = filter;
        this.fileName = fileName;
        this.title = title;
    }

    /**
     * @param filter   the files offered; all when null
     * @param fileName the file name proposed first; none when null
     */
    @NotNull
    public static FileChooser create(@Nullable FileFilter filter, @Nullable String fileName, @NotNull String title) {
        return new FileChooser(filter, fileName, title);
    }

    /** Asks for a file to write (a save dialog over the owner's window) and hands it on; nothing when the user cancels. */
    public void show(@Nullable Path current, @NotNull ErrorReporter owner, @NotNull Consumer<Path> onChosen) {
        final Shell shell = owner.getShell();
        final FileDialog dialog = new FileDialog(shell != null ? shell : Display.getDefault().getActiveShell(), SWT.SAVE);
        dialog.setOverwrite(true);
        final Path chosen = ask(dialog, current);
        if (chosen != null) {
            onChosen.accept(chosen);
        }
    }

    /** The chosen file, or null when the user cancels. */
    @Nullable
    public Path open(@NotNull Shell shell, @Nullable Path current) {
        return ask(new FileDialog(shell, SWT.OPEN), current);
    }

    @Nullable
    private Path ask(@NotNull FileDialog dialog, @Nullable Path current) {
        dialog.setText(title);
        if (filter != null) {
            dialog.setFilterNames(new String[] {filter.description()});
            dialog.setFilterExtensions(new String[] {filter.patterns()});
        }
        if (current != null && current.getParent() != null) {
            dialog.setFilterPath(current.getParent().toString());
            dialog.setFileName(current.getFileName().toString());
        }
        else if (fileName != null) {
            dialog.setFileName(fileName);
        }
        final String chosen = dialog.open();
        return chosen != null ? Path.of(chosen) : null;
    }
}
