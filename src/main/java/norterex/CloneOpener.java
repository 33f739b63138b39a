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
        Cleanup.assertEdt();

        final ErrorReporter reporter = tab.getErrorReporter();
        final Path git = app.getConfig().getGitSettings().getExecutable();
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

        final String name = nameOf(url);
        final Path directory = Path.of(parent).resolve(name);
        if (Files.exists(directory)) {
            ErrorDialogs.showError("sgCloneTargetExists", "Clone", "The folder '" + directory + "' already exists.", null, false, reporter);
            return;
        }

        final Repository5 repository = new Repository5(directory, name);
        final RepositoryCloner cloner;
        if (tab instanceof StandardView view) {
            cloner = view.cloneRepository(repository, url);
            if (cloner == null) {
                return;
            }
        } else {
            cloner = null;
        }

        final DisposableTarget target = cloner != null ? cloner.createProgressHandler() : new TabTarget(tab, reporter);
        final GitContext context = new GitContext(app, git, new WorkPath(Path.of(parent)), reporter);
        app.getExecutor().execute(() -> {
            try {
                new GitCommand(context, new CommandContext() {
                }) {
                }.run(CommandLine2.of("clone", new String[]{"--", cloneUrl, directory.toString()}), CommandOutput.NULL);
            } catch (RepositoryException e) {
                target.executeInEdt(owner -> ErrorDialogs.showError(e, false, owner));
                return;
            }
            target.executeInEdt(owner -> opened(tab, cloner, repository, smartLink));
        });
    }

    private static void opened(@NotNull Tab tab, @Nullable RepositoryCloner cloner, @NotNull Repository5 repository,
                               @Nullable SmartLink smartLink) {
        if (cloner != null) {
            cloner.reloadTab(repository);
        }
        tab.addRepositories(Collections.singleton(repository), repository, true, true);
        if (smartLink != null && tab instanceof StandardView view) {
            view.revealCommit(repository, smartLink.getCommit());
        }
    }

    // The folder git itself would make: the URL's last path segment without ".git".
    @NotNull
    private static String nameOf(@NotNull RepoUrl url) {
        String path = url.getPath(true);
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (name.endsWith(".git")) {
            name = name.substring(0, name.length() - 4);
        }
        return name.isEmpty() ? "repository" : name;
    }
}
