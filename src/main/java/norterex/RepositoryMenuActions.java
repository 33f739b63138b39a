package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Repository menu's actions of a standard window: Open (a folder chooser; the repository the folder lies in opens
 * as a tab of the window, a folder in no repository is refused with OpenPathAction's message), Show in File Manager
 * and Open Terminal (the external tools of that kind this system has), Clean Up (git gc) and Update Submodules on the
 * repository of the shown tab, Open Submodule (the submodule selected in the working-tree files pane, as a tab next to
 * its repository's), Remove (forgets the repository of the shown tab and closes the tab) and Settings (the shown tab's
 * repository settings dialog, PerRepoDialog).
 */
final class RepositoryMenuActions {
    // the page of the repository settings shown last
    private static final LazyRef<String> SETTINGS_PAGE = new LazyRef<>();

    private RepositoryMenuActions() {
    }

    @NotNull
    static List<Action2> create(@NotNull StandardView view, @NotNull AppContext app, @NotNull StateProvider stateProvider) {
        final List<Action2> actions = new ArrayList<>();
        final OpenAction open = new OpenAction(view, app);
        open.bindTo(ActionIds.repositoryOpen);
        actions.add(open);
        addTool(actions, app, stateProvider, ActionIds.repositoryShowInFileManager, "Show in File Manager", tool -> tool.getId() != null && tool.getId().startsWith("reveal"));
        addTool(actions, app, stateProvider, ActionIds.repositoryOpenTerminal, "Open Terminal", tool -> tool.getLabel().contains("Terminal") || tool.getLabel().contains("Konsole"));
        final Action2 gc = new GitAction(view, app, stateProvider, "Clean Up", "Clean Up...", "Clean up the repository (git gc)? Unreachable objects are pruned "
                + "and the repository's files are packed; this may take a while.", CommandLine2.of("gc", new String[]{"--quiet"}));
        gc.bindTo(ActionIds.localGc);
        actions.add(gc);
        final Action2 submodules = new GitAction(view, app, stateProvider, "Update Submodules", "Update Submodules...", "Update the submodules of the repository "
                + "to the commits it records (git submodule update --init --recursive)?",
                CommandLine2.of("submodule", new String[]{"update", "--init", "--recursive"}));
        submodules.bindTo(ActionIds.submoduleUpdate);
        actions.add(submodules);
        final Action2 remove = new Action2("Remove...") {
            @Override
            protected boolean isEnabled() {
                return isTabShown(view) && stateProvider.getEvent() != null;
            }

            @Override
            protected void execute() {
                final RepoEvent event = stateProvider.getEvent();
                final PathChange tab = view.tabBar.getSelectedRepository();
                final Repository5 repository = event != null ? app.getRepoResolver().findRepository(event.getRepository().getPath()) : null;
                if (tab == null || repository == null) {
                    return;
                }
                new ConfirmDialog("stdRepositoryRemove", "Remove", "Remove the repository '" + repository.getName()
                        + "' from NorteRex? Its tab is closed; the repository's files stay as they are.", null, "Remove", false,
                        view.getErrorReporter()).show(result -> {
                    if (result == ConfirmDialog.CONFIRMED) {
                        // forgotten first: the repository page the window may show next lists the known ones
                        app.getRepoResolver().removeRepository(repository);
                        view.closeTabs(Set.of(tab));
                    }
                });
            }
        };
        remove.bindTo(ActionIds.repositoryRemove);
        actions.add(remove);
        final Action2 settings = new Action2("Settings...") {
            @Override
            protected boolean isEnabled() {
                return isTabShown(view) && stateProvider.getEvent() != null;
            }

            @Override
            protected void execute() {
                final RepoEvent event = stateProvider.getEvent();
                final Path git = app.getConfig().getGitSettings().getExecutable();
                if (event == null) {
                    return;
                }
                if (git == null) {
                    ErrorDialogs.showError("stdNoGit", "Repository Settings", "No Git executable is configured.", null, false, view.getErrorReporter());
                    return;
                }
                final Path root = event.getRepository().getPath();
                try {
                    PerRepoDialog.open(new RepositoryDialogContext(root, view.getErrorReporter()), List.of(new RepositoryIdentityPage(app, git, root)), null,
                                       new DialogOptions(SWT.DIALOG_TRIM | SWT.RESIZE, "sgRepositorySettings", "Repository Settings", SETTINGS_PAGE));
                } catch (AiConfigException e) {
                    ErrorDialogs.showError("sgRepositorySettingsFailed", "Repository Settings", "The repository's Git config could not be read.", e.getMessage(), false,
                                           view.getErrorReporter());
                }
            }
        };
        settings.bindTo(ActionIds.repositorySettings);
        actions.add(settings);
        final Action2 openSubmodule = new Action2("Open Submodule") {
            @Override
            protected boolean isEnabled() {
                return getSelectedSubmodule(view, stateProvider) != null;
            }

            @Override
            protected void execute() {
                final RelativePath submodule = getSelectedSubmodule(view, stateProvider);
                final RepoEvent event = stateProvider.getEvent();
                if (submodule != null && event != null) {
                    // known to the program as a repository of its own, the window opens it in a tab of its own
                    RepositoryLoader.load(RelativePath.resolveIn(event.getRepository().getPath(), submodule), app.getState().getRepoMap());
                    SubmoduleOpener.open(new SubmoduleRef(submodule), event.getRepository(), view.createOpenSubmoduleHandler(),
                                         view.getErrorReporter());
                }
            }
        };
        openSubmodule.bindTo(ActionIds.stdOpenSubmodule);
        actions.add(openSubmodule);
        return actions;
    }

    // whether the window shows a tab: not while it closes the shown one (the toolbar asks for the actions' state then
    // too), whose controls are gone already
    private static boolean isTabShown(@NotNull StandardView view) {
        final PathChange tab = view.tabBar.getSelectedRepository();
        return tab != null && view.tabBar.getRepositories().contains(tab);
    }

    // the one file selected in the working-tree files pane if it is a submodule (a folder with its own .git), else null
    @Nullable
    private static RelativePath getSelectedSubmodule(@NotNull StandardView view, @NotNull StateProvider stateProvider) {
        if (!isTabShown(view)) {
            return null;
        }
        final ViewState state = stateProvider.getViewState();
        if (state.event == null || state.details == null || state.details.getSelected().size() != 1) {
            return null;
        }
        final RelativePath path = state.details.getSelected().getFirst().getPath();
        return Files.exists(RelativePath.resolveIn(state.event.getRepository().getPath(), path).resolve(".git")) ? path : null;
    }

    // the first of the configured tools the test accepts, as the action of the id (no action if there is none)
    private static void addTool(@NotNull List<Action2> actions, @NotNull AppContext app, @NotNull StateProvider stateProvider,
                                @NotNull Event2 id, @NotNull String text, @NotNull Predicate<Tool> accepts) {
        for (Tool tool : (List<Tool>) app.getToolConfig().getTools()) {
            if (accepts.test(tool)) {
                final ToolAction action = ToolAction.create(tool, app, stateProvider);
                action.bindTo(id);
                action.setText(text);
                actions.add(action);
                return;
            }
        }
    }

    /** Repository > Open: opens the repository of a chosen folder in a tab. */
    static final class OpenAction extends Action2 {
        @NotNull
        private final StandardView view;
        @NotNull
        private final AppContext app;

        OpenAction(@NotNull StandardView view, @NotNull AppContext app) {
            super("Open...");
            this.view = view;
            this.app = app;
        }

        @Override
        protected void execute() {
            final DirectoryDialog dialog = new DirectoryDialog(view.getShell());
            dialog.setText("Open");
            dialog.setMessage("Select the working tree of the repository to open:");
            final String folder = dialog.open();
            if (folder != null) {
                open(Path.of(folder));
            }
        }

        /**
         * Opens the repository the folder lies in as a tab of this window (found off the UI thread as OpenPathAction
         * finds it, with its message for a folder in no repository).
         */
        void open(@NotNull Path folder) {
            final TabTarget target = new TabTarget(view, view.getErrorReporter());
            new BackgroundTarget(app.getExecutor(), CancelToken.NONE, ProgressSink.NONE, target).accept(new BackgroundAction(target) {
                @Nullable
                @Override
                protected EdtTask execute(@NotNull Action3 progress, @NotNull CancelToken cancel, @NotNull ErrorReporter reporter)
                        throws RepositoryException {
                    final PathLocation location = OpenPathAction.locate(folder, false, app, reporter, null);
                    final Repository5 repository = location != null
                            ? RepositoryLoader.load(location.getPath(), app.getState().getRepoMap())
                            : null;
                    if (repository == null) {
                        return owner -> ErrorDialogs.showError("sgMainFramePathNotLocatedInRepository", "Open",
                                folder + " is not located in a repository.", null, false, owner);
                    }
                    return owner -> view.addRepositories(Set.of(repository), repository, true, true);
                }
            });
        }
    }

    // a git command on the shown tab's repository after the user confirms it; the tab is read again afterwards
    private static final class GitAction extends Action2 {
        @NotNull
        private final StandardView view;
        @NotNull
        private final AppContext app;
        @NotNull
        private final StateProvider stateProvider;
        @NotNull
        private final String title;
        @NotNull
        private final String question;
        @NotNull
        private final CommandLine2 command;

        GitAction(@NotNull StandardView view, @NotNull AppContext app, @NotNull StateProvider stateProvider, @NotNull String title,
                  @NotNull String text, @NotNull String question, @NotNull CommandLine2 command) {
            super(text);
            this.view = view;
            this.app = app;
            this.stateProvider = stateProvider;
            this.title = title;
            this.question = question;
            this.command = command;
        }

        @Override
        protected boolean isEnabled() {
            return isTabShown(view) && stateProvider.getEvent() != null;
        }

        @Override
        protected void execute() {
            final RepoEvent event = stateProvider.getEvent();
            final Path git = app.getConfig().getGitSettings().getExecutable();
            final ErrorReporter reporter = view.getErrorReporter();
            if (event == null) {
                return;
            }
            if (git == null) {
                ErrorDialogs.showError("stdNoGit", title, "No Git executable is configured.", null, false, reporter);
                return;
            }
            final Path root = event.getRepository().getPath();
            new ConfirmDialog("std" + title.replace(" ", ""), title, question, null, title, false, reporter).show(result -> {
                if (result == ConfirmDialog.CONFIRMED) {
                    run(git, root, reporter);
                }
            });
        }

        private void run(@NotNull Path git, @NotNull Path root, @NotNull ErrorReporter reporter) {
            final TabTarget target = new TabTarget(view, reporter);
            final GitContext context = new GitContext(app, git, new WorkPath(root), reporter);
            app.getExecutor().execute(() -> {
                @Nullable RepositoryException failure = null;
                try {
                    new GitCommand(context, new CommandContext() {
                    }) {
                    }.run(command, app.getOutputHost());
                } catch (RepositoryException e) {
                    failure = e;
                }
                final RepositoryException error = failure;
                target.executeInEdt(owner -> {
                    if (error != null) {
                        ErrorDialogs.showError("sgTaskFailed", title, String.valueOf(error.getMessage()), error.getUserDetails(), false, owner);
                    }
                    view.notifyWorktreeChanged(root, root, false, true);
                });
            });
        }
    }
}
