/*
 * Builds the Repository menu's Clone and Initialize actions and runs each as a chain of text
 * dialogs whose callbacks carry the flow onward. Clone asks for a URL, proposes a folder beside
 * the shown repository or in the home folder, then passes URL and folder to the app's repository
 * opener. Initialize asks for a folder, rejects one that already has a .git directory, lets the
 * view prepare a tab, and runs git init inside that tab's operation. Both check the typed folder
 * through toFolder, which shows its own error and yields null.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Repository > Clone (a URL, then the new folder; CloneOpener clones it in a tab of the window, ssh:// URLs through the
 * program's SSH relay) and Repository > Initialize (a folder, where git init makes a repository that opens in a tab).
 */
final class RepositoryCreationActions {
    @NotNull
    private final StandardView view;
    @NotNull
    private final AppContext app;

    RepositoryCreationActions(@NotNull StandardView view, @NotNull AppContext app) {
        this.view = view;
        this.app = app;
    }

    @NotNull
    List<Action2> createActions() {
        final Action2 clone = Action2.create("Clone...", this::cloneRepository);
        clone.bindTo(ActionIds.repositoryClone);
        final Action2 init = Action2.create("Initialize...", this::initializeRepository);
        init.bindTo(ActionIds.repositoryInit);
        // The list is immutable, with Clone first and Initialize second.
        return List.of(clone, init);
    }

    private void cloneRepository() {
        final ErrorReporter reporter = view.getErrorReporter();
        final TextInputDialog urlDialog = new TextInputDialog("stdCloneUrl", "Clone", "Clone a repository",
                "Enter the URL of the repository to clone (https://, ssh://, file:// or a path).", "", false, false, null, "Continue", reporter);
        urlDialog.show(result -> {
            // Any result other than OK ends the clone here, before any folder is proposed.
            if (result != AbstractInputDialog.OK) {
                return;
            }
            // Surrounding whitespace is stripped, so the name derivation, the next dialog's title
            // and the opener all get the bare URL.
            final String url = urlDialog.getText().strip();
            // The suggested folder is the default parent plus the name CloneOpener.nameOf derives
            // from the parsed URL. The user can still edit it.
            final Path folder = defaultParent().resolve(CloneOpener.nameOf(RepoUrl.parse(url)));
            final TextInputDialog folderDialog = new TextInputDialog("stdCloneFolder", "Clone", "Clone " + url + " into",
                    "Enter the new folder of the clone.", folder.toString(), false, false, null, "Clone", reporter);
            folderDialog.show(folderResult -> {
                // A null directory means either a cancel or a folder that toFolder rejected and
                // already reported, so both cases end silently.
                final Path directory = folderResult == AbstractInputDialog.OK ? toFolder(folderDialog.getText(), "Clone") : null;
                if (directory != null) {
                    app.getRepoOpener().open(url, directory, view, null);
                }
            });
        });
    }

    private void initializeRepository() {
        final ErrorReporter reporter = view.getErrorReporter();
        final TextInputDialog dialog = new TextInputDialog("stdInitFolder", "Initialize", "Initialize a repository",
                "Enter the folder to make a Git repository of (a new one, or one that has no repository yet).",
                defaultParent().toString(), false, false, null, "Initialize", reporter);
        dialog.show(result -> {
            final Path directory = result == AbstractInputDialog.OK ? toFolder(dialog.getText(), "Initialize") : null;
            if (directory == null) {
                return;
            }
            // Only a .git directory counts here. A .git file passes this check.
            if (Files.isDirectory(directory.resolve(".git"))) {
                ErrorDialogs.showError("stdInitExists", "Initialize", "'" + directory + "' already is a Git repository.", null, false, reporter);
                return;
            }
            // toFolder guarantees a parent, so the path has a last name element, and that name
            // becomes the repository's display name.
            final Repository5 repository = new Repository5(directory, directory.getFileName().toString());
            final RepositoryInitializer initializer = view.initializeRepository(repository);
            // A null initializer means the view prepared no tab, and nothing has been started.
            if (initializer == null) {
                return;
            }
            final InitOperation operation = initializer.initialize();
            final GitContext context = new GitContext(app, app.getConfig().getGitSettings().getExecutableOrDefault(), new WorkPath(directory), reporter);
            // the tab runs git init; its failure the tab shows, then the tab makes way for the new repository's
            initializer.attachListener(failure -> {
                // known from now on, as Open makes a repository known
                final Repository5 known = failure == null ? app.getState().getRepoMap().add(repository) : null;
                // The repository is added to the app's map only when the command reports no
                // failure. The operation is then ended and the tab reloaded before the window's
                // repository list gets the new entry.
                operation.finished();
                initializer.reloadTab(repository);
                if (known != null) {
                    view.addRepositories(Collections.singleton(known), known, true, true);
                }
            });
            operation.run((clientFactory, progress, cancel, owner) -> {
                try {
                    // toFolder created only the parent, and the target folder itself is made here.
                    // The IOException is wrapped so the failure reaches the tab as a
                    // RepositoryException, with the I/O message as details.
                    Files.createDirectories(directory);
                } catch (IOException e) {
                    throw new RepositoryException(e, "The repository could not be initialized.", e.getMessage());
                }
                // The "--" stops git from reading the folder as an option, even if it begins with
                // a dash. The command's output is discarded.
                new GitCommand(context, new CommandContext() {
                }) {
                }.run(CommandLine2.of("init", new String[]{"--", directory.toString()}), CommandOutput.NULL);
                return null;
            });
        });
    }

    // the folder of the shown repository's parent, else the user's home folder
    @NotNull
    private Path defaultParent() {
        final PathChange shown = view.tabBar.getSelectedRepository();
        final Path parent = shown != null ? shown.getSource().getParent() : null;
        // The parent is null when nothing is shown or the source is a root. For example, a shown
        // /home/u/work/app gives /home/u/work.
        return parent != null ? parent : Path.of(System.getProperty("user.home"));
    }

    // the typed folder as an absolute path whose parent exists (made if needed); null after telling what is wrong
    @Nullable
    private Path toFolder(@NotNull String text, @NotNull String title) {
        try {
            // Relative text resolves against the process's working directory and is then
            // normalized, so "a/../b" becomes <cwd>/b.
            final Path folder = Path.of(text.strip()).toAbsolutePath().normalize();
            // A root such as "/" has no parent and is rejected.
            if (folder.getParent() == null) {
                throw new IOException("'" + folder + "' can't hold a repository.");
            }
            Files.createDirectories(folder.getParent());
            return folder;
        } catch (IOException | RuntimeException e) {
            // RuntimeException also catches the InvalidPathException that Path.of throws for
            // malformed text.
            ErrorDialogs.showError("stdRepositoryFolder", title, "The folder can't be used.", e.getMessage(), false, view.getErrorReporter());
            return null;
        }
    }
}
