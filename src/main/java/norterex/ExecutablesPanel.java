/*
 * Builds the settings page for the git executable and checks the entered program by running it
 * with --version. createControl must run first, since refresh, validate, apply and applySettings
 * all use the field and label it creates. refresh and validate hand readVersion to the pool and
 * post its result back to the UI thread, so the slow process start never blocks the window. apply
 * compares the resolved path with the stored one and writes it to the settings only when it
 * differs.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The "Git Executable" page: the git command line program the application runs, checked with "git --version". */
final class ExecutablesPanel implements Named {
    /**
     * Also the title of the error dialog that showInvalid opens.
     */
    static final String TITLE = "Git Executable";

    @NotNull
    private final HostEnvironment host;
    @NotNull
    private final AppSettings settings;
    @NotNull
    private final Executor pool;
    /**
     * Width the wrapped description label is given.
     */
    private final int maxWidth;
    @NotNull
    private final ErrorReporter owner;
    /**
     * Both widgets stay null until createControl has run.
     */
    private PathField gitField;
    private Label versionLabel;

    ExecutablesPanel(@NotNull HostEnvironment host, @NotNull AppSettings settings, @NotNull Executor pool, int maxWidth, @NotNull ErrorReporter owner) {
        this.host = host;
        this.settings = settings;
        this.pool = pool;
        this.maxWidth = maxWidth;
        this.owner = owner;
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    @NotNull
    public Control createControl(@NotNull Composite parent) {
        final Composite composite = WidgetSetup.createComposite(parent);
        final SectionBuilder builder = SectionBuilder.create(composite);
        WrappedLabel.add("The Git command line program that runs the Git commands.", maxWidth, builder, composite);
        gitField = PathField.create("Git executable:", FileChooser.create(null, null, "Git Executable"), owner, composite);
        // Starts from the executable already stored in the settings.
        gitField.setPath(settings.getGitSettings().getExecutable());
        gitField.getTextField().setWidthHint(50);
        builder.add(gitField);
        versionLabel = new Label(composite, SWT.WRAP);
        builder.gap().add(versionLabel);
        return composite;
    }

    @Override
    public void applySettings(@NotNull Mnemonics settings) {
        gitField.bindTo(settings);
    }

    /** Shows the version of the entered executable, or the git found on the PATH when none is entered. */
    void refresh() {
        // A null text means nothing is entered, and the git on the PATH is checked instead.
        final String text = gitField.getText();
        final Path git = text != null ? gitField.resolvePath(true) : host.findExecutable("git");
        if (git == null) {
            versionLabel.setText(text != null ? "The entered file is no executable." : "No Git executable is configured, and none was found on the PATH.");
            return;
        }
        // Shown at once, while the check runs in the background.
        versionLabel.setText("Checking " + git + " ...");
        pool.execute(() -> {
            final String version = readVersion(git);
            Cleanup.asyncExec(() -> {
                // The page may be closed before the check ends, so a disposed label is left alone.
                if (!versionLabel.isDisposed()) {
                    final String found = version != null ? version : "The version of " + git + " could not be read.";
                    // Marks a PATH result, since the field itself is empty.
                    versionLabel.setText(text != null ? found : found + " (found on the PATH)");
                    // The wrapping label's text changed length, so its parent lays out again.
                    versionLabel.getParent().layout(true);
                }
            });
        });
    }

    /** Checks the entered executable in the background; runs {@code onValid} on the UI thread if it is a working git or nothing is entered. */
    void validate(@NotNull Runnable onValid, @NotNull WindowTarget target) {
        final String text = gitField.getText();
        // An empty field is valid and needs no process run.
        if (text == null) {
            onValid.run();
            return;
        }
        final Path git = gitField.resolvePath(true);
        if (git == null) {
            // Reported directly over the owner, as no background work was started.
            showInvalid(text + " is no executable file.", owner);
            return;
        }
        pool.execute(() -> {
            final String version = readVersion(git);
            // The target supplies the window the result or the error dialog is shown over.
            target.executeInEdt(window -> {
                if (version != null) {
                    onValid.run();
                }
                else {
                    showInvalid("Running \"" + git + " --version\" did not tell a Git version.", window);
                }
            });
        });
    }

    /** Stores the entered executable; whether it changed. */
    boolean apply() {
        final String text = gitField.getText();
        final Path git = text != null ? gitField.resolvePath(false) : null;
        // Objects.equals also covers null, so clearing the field while nothing is stored reports
        // no change.
        if (Objects.equals(git, settings.getGitSettings().getExecutable())) {
            return false;
        }
        settings.setGitExecutable(git);
        return true;
    }

    private static void showInvalid(@NotNull String message, @NotNull ErrorReporter owner) {
        ErrorDialogs.showError("sgInvalidGitExecutable", TITLE, "Please enter a working Git executable.", message, false, owner);
    }

    /** The first line of "git --version" ("git version 2.47.1"), or null if it doesn't run or tell one. */
    @Nullable
    static String readVersion(@NotNull Path git) {
        try {
            // Stderr is merged into stdout, so one stream carries all output and a full stderr
            // pipe can't stall the process.
            final Process process = new ProcessBuilder(git.toString(), "--version").redirectErrorStream(true).start();
            // Closing stdin lets a program that reads input see its end at once.
            process.getOutputStream().close();
            final String output;
            try (InputStream in = process.getInputStream()) {
                // At most 4096 bytes are read, up to the end of the stream.
                output = new String(in.readNBytes(4096), StandardCharsets.UTF_8).trim();
            }
            // A process still running after 10 seconds is killed and counts as failed.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return null;
            }
            // Both a nonzero exit and output that doesn't start with "git version" give null.
            return process.exitValue() == 0 && output.startsWith("git version") ? output.lines().findFirst().orElse(null) : null;
        }
        catch (IOException e) {
            return null;
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so the pool thread's owner still sees it.
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
