package norterex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A labelled entry for an executable: a file path, or a command name looked up in PATH. Its button
 * picks the file with a {@link FileChooser}.
 */
public final class PathField extends Composite {
    private final TextField textField;
    private final Button chooseButton;

    private PathField(@NotNull String label, @NotNull FileChooser chooser, @NotNull ErrorReporter owner,
                      @NotNull Composite parent) {
        super(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        setLayout(layout);
        textField = TextField.create(label, this);
        textField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        chooseButton = new Button(this, SWT.PUSH);
        chooseButton.setText("...");
        chooseButton.addListener(SWT.Selection, e -> {
            final Path chosen = chooser.open(owner.getShell() != null ? owner.getShell() : getShell(), resolvePath(false));
            if (chosen != null) {
                setPath(chosen);
            }
        });
    }

    @NotNull
    public static PathField create(@NotNull String label, @NotNull FileChooser chooser, @NotNull ErrorReporter owner,
                                   @NotNull Composite parent) {
        return new PathField(label, chooser, owner, parent);
    }

    @NotNull
    public TextField getTextField() {
        return textField;
    }

    /** The entered text, trimmed; null when nothing is entered. */
    @Nullable
    public String getText() {
        final String text = textField.getText().trim();
        return text.isEmpty() ? null : text;
    }

    public void setPath(@Nullable Path path) {
        textField.setText(path != null ? path.toString() : "");
    }

    /**
     * The entered path; a bare command name stays a name, once found in PATH. Null when nothing valid is
     * entered, or when a command name is not found.
     *
     * @param mustExist whether an entered file path must name an existing file
     */
    @Nullable
    public Path resolvePath(boolean mustExist) {
        final String text = getText();
        if (text == null) {
            return null;
        }
        final Path path;
        try {
            path = Path.of(text);
        } catch (InvalidPathException e) {
            return null;
        }
        if (path.isAbsolute() || path.getParent() != null || text.indexOf(':') >= 0) {
            return !mustExist || Files.isRegularFile(path) ? path : null;
        }
        final String searchPath = System.getenv("PATH");
        if (searchPath == null) {
            return null;
        }
        for (String dir : searchPath.split(File.pathSeparator)) {
            if (dir.isEmpty()) {
                continue;
            }
            for (String suffix : Platform.isWindows() ? new String[] {"", ".exe", ".bat", ".cmd"} : new String[] {""}) {
                try {
                    final Path candidate = Path.of(dir, text + suffix);
                    if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                        return path;
                    }
                } catch (InvalidPathException e) {
                    // a malformed PATH entry
                }
            }
        }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        chooseButton.setEnabled(enabled);
    }

    public void bindTo(@NotNull Mnemonics mnemonics) {
        textField.bindTo(mnemonics);
    }
}
