/*
 * Clones a git URL into a new folder and opens the clone in a tab. The dialog form of open asks
 * for a parent folder and names the clone with nameOf; the path form checks the Git executable and
 * the folder, then runs git clone on the app's executor. A StandardView reports progress and the
 * end through its RepositoryCloner, while other tabs hear the end through the listener. A
 * successful clone ends in opened.
 */
package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import com.miratra.norterex.AppContext;

import org.eclipse.swt.widgets.DirectoryDialog;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Clones a repository URL (a cloneRepo link, a SmartLink's remote) into a folder the user picks and opens it in the tab. */
public final class CloneOpener {
    @NotNull
    private final AppContext app;

    public CloneOpener(@NotNull AppContext app) {
        this.app = app;
    }

    public void open(@NotNull String cloneUrl, @NotNull Tab tab, @Nullable SmartLink smartLink) {
        // Opening the DirectoryDialog needs the UI thread.
        Cleanup.assertEdt();

        final ErrorReporter reporter = tab.getErrorReporter();
        final Path git = app.getConfig().getGitSettings().getExecutable();
        // Checked before the dialog, so the user isn't asked for a folder that can't be used.
        if (git == null) {
            ErrorDialogs.showError("sgCloneNoGit", "Clone", "No Git executable is configured.", null, false, reporter);
            return;
        }

        final RepoUrl url = RepoUrl.parse(cloneUrl);
        final DirectoryDialog dialog = new DirectoryDialog(tab.getShell());
        dialog.setText("Clone");
        dialog.setMessage("Select the folder to clone " + cloneUrl + " into:");
        final String parent = dialog.open();
        if (parent == null) {
            return;
        }

        open(cloneUrl, Path.of(parent).resolve(nameOf(url)), tab, smartLink);
    }

    /** Clones the URL into the folder (which must not exist yet) and opens it in the tab. */
    public void open(@NotNull String cloneUrl, @NotNull Path directory, @NotNull Tab tab, @Nullable SmartLink smartLink) {
        final ErrorReporter reporter = tab.getErrorReporter();
        final Path git = app.getConfig().getGitSettings().getExecutable();
        if (git == null) {
            ErrorDialogs.showError("sgCloneNoGit", "Clone", "No Git executable is configured.", null, false, reporter);
            return;
        }
        final RepoUrl url = RepoUrl.parse(cloneUrl);
        final String name = directory.getFileName().toString();
        final Path parent = directory.getParent();
        // An existing folder is refused here rather than left for git to reject.
        if (Files.exists(directory)) {
            ErrorDialogs.showError("sgCloneTargetExists", "Clone", "The folder '" + directory + "' already exists.", null, false, reporter);
            return;
        }

        final Repository5 repository = new Repository5(directory, name);
        final RepositoryCloner cloner;
        if (tab instanceof StandardView view) {
            cloner = view.cloneRepository(repository, url);
            // A null cloner from the view stops the whole open.
            if (cloner == null) {
                return;
            }
        } else {
            cloner = null;
        }

        // UI callbacks go through the cloner's progress handler when there is one, else through a
        // target for the tab itself.
        final DisposableTarget target = cloner != null ? cloner.createProgressHandler() : new TabTarget(tab, reporter);
        final GitContext context = new GitContext(app, git, new WorkPath(parent), reporter);
        // the cloning tab shows the clone running; once it is done it makes way for the repository's tab, or for a failure's dialog
        final CloneOperation operation = cloner != null ? cloner.cloneRepository() : null;
        // A null failure means success; a non-null one is the text shown in the error dialog.
        final TaskListener listener = failure -> {
            if (failure != null) {
                ErrorDialogs.showError("sgCloneFailed", "Clone", "The repository could not be cloned.", failure, false, reporter);
            } else {
                opened(tab, cloner, repository, smartLink);
            }
        };
        // the cloning tab hears of the end through its clone operation; another tab through the new folder's callback
        final PathCallback onCloned = cloner != null ? cloner.createNoOpCallback() : path -> listener.taskFinished(null);
        if (cloner != null) {
            cloner.attachListener(listener);
        }
        // The clone blocks, so it runs on the executor, and each UI step goes back through
        // target.executeInEdt.
        app.getExecutor().execute(() -> {
            if (operation != null) {
                operation.started(cloner.getProgressContext());
            }
            try {
                new GitCommand(context, new CommandContext() {
                }) {
                }.run(CommandLine2.of("clone", new String[]{"--", cloneUrl, directory.toString()}), CommandOutput.NULL);
            } catch (RepositoryException e) {
                target.executeInEdt(owner -> {
                    if (operation != null) {
                        operation.failed(e);
                    } else {
                        // Without a clone operation, the listener gets the exception's user
                        // details, falling back to its message.
                        listener.taskFinished(e.getUserDetails() != null ? e.getUserDetails() : e.getMessage());
                    }
                });
                return;
            }
            target.executeInEdt(owner -> {
                // For a plain tab this callback calls the listener with null, which opens the
                // repository; for the cloning tab it does nothing, and finished reports the end.
                onCloned.accept(directory);
                if (operation != null) {
                    operation.finished();
                }
            });
        });
    }

    private void opened(@NotNull Tab tab, @Nullable RepositoryCloner cloner, @NotNull Repository5 cloned, @Nullable SmartLink smartLink) {
        // known from now on, as Open makes a repository known
        final Repository5 repository = app.getState().getRepoMap().add(cloned);
        if (cloner != null) {
            cloner.reloadTab(repository);
        }
        // The repository the map returned is added and selected, not the cloned one.
        tab.addRepositories(Collections.singleton(repository), repository, true, true);
        if (smartLink != null && tab instanceof StandardView view) {
            view.revealCommit(repository, smartLink.getCommit());
        }
    }

    // The folder git itself would make: the URL's last path segment without ".git".
    @NotNull
    static String nameOf(@NotNull RepoUrl url) {
        String path = url.getPath(true);
        // Trailing slashes are stripped, so a URL ending in '/' still yields its last segment.
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.endsWith(".git")) {
            name = name.substring(0, name.length() - 4);
        }
        // A path of only '/' gives an empty name, and so does a last segment of just '.git'; both
        // fall back to 'repository'.
        return name.isEmpty() ? "repository" : name;
    }
}
