/*
 * Builds four menu actions over the selected working-tree files. Each action reads the selection
 * from the view state and keeps, as repository-bound TreeKeys, only the files its predicate
 * accepts. It then hands a command to the shown tab's runner, wrapped so the tab reloads its
 * repository afterwards, even when the command fails. The solver action first chooses between an
 * external and the internal solver. Inside the command it writes the conflict's index stages to
 * temporary files and passes them to that solver.
 */
package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Resolve items on the selected working-tree files (menu bar and the files' context menu): Take Ours, Take Theirs
 * (git checkout --ours/--theirs, then git add), Recreate Conflict (git checkout -m) and Conflict Solver, which starts
 * the solver configured for the file's name on Preferences > Conflict Solvers, else the tool of Preferences > Merge Tools,
 * else opens the program's own (the Conflict Solver window). They run as commands of the tab.
 */
final class ConflictMenuActions {
    @NotNull
    private final AppContext app;
    @NotNull
    private final StateProvider stateProvider;
    @NotNull
    private final ErrorReporter reporter;
    /**
     * May supply null when no tab is shown; both execute and isEnabled check for this.
     */
    @NotNull
    private final Supplier<RepoControls> shownTab;
    @NotNull
    private final Supplier<Runnable> refresh;

    ConflictMenuActions(@NotNull AppContext app, @NotNull StateProvider stateProvider, @NotNull ErrorReporter reporter,
                        @NotNull Supplier<RepoControls> shownTab, @NotNull Supplier<Runnable> refresh) {
        this.app = app;
        this.stateProvider = stateProvider;
        this.reporter = reporter;
        this.shownTab = shownTab;
        this.refresh = refresh;
    }

    @NotNull
    List<Action2> createActions() {
        return List.of(createTake(true), createTake(false), createRecreate(), createSolver());
    }

    @NotNull
    private Action2 createTake(boolean ours) {
        return create(ours ? "Take Ours" : "Take Theirs", ours ? ActionIds.resolveOurs : ActionIds.resolveTheirs, WorkingTreeFile::isConflicted,
                      files -> (clientFactory, progress, cancel, errorReporter) -> {
                          // Checkout must come first, so that git add stages the working file once
                          // it already holds the chosen side.
                          StageFileCommand.runOnFiles(clientFactory, files, cancel, "checkout", ours ? "--ours" : "--theirs");
                          StageFileCommand.runOnFiles(clientFactory, files, cancel, "add");
                          return null;
                      });
    }

    // git keeps the conflict's sides of a resolved file (the index's resolve-undo), so its conflict can come back
    @NotNull
    private Action2 createRecreate() {
        // Staged files are accepted as well as conflicted ones, because Take Ours/Theirs leaves a
        // resolved file staged.
        return create("Recreate Conflict", ActionIds.resolveRecreateConflict, file -> file.isConflicted() || file.isStaged(),
                      files -> (clientFactory, progress, cancel, errorReporter) -> {
                          // checkout -m writes the file again with conflict markers and restores
                          // its conflicted index entries.
                          StageFileCommand.runOnFiles(clientFactory, files, cancel, "checkout", "-m");
                          return null;
                      });
    }

    @NotNull
    private Action2 createSolver() {
        final Action2 action = new Action2("Conflict Solver...") {
            @Override
            protected void execute() {
                final List<TreeKey> files = selected(WorkingTreeFile::isConflicted);
                final RepoControls tab = shownTab.get();
                if (files.isEmpty() || tab == null) {
                    return;
                }
                // Only the first selected conflicted file is opened; any others are ignored.
                final TreeKey file = files.getFirst();
                final String command = findSolver(file.getName());
                // With no configured command (null), the internal solver is used.
                final ConflictSolverHandler solver = command == null ? new InternalConflictSolver(app) : new ExternalConflictSolver(command);
                if (!solver.canHandle(command)) {
                    return;
                }
                // The runner is wrapped so that the tab reloads once the solver command finishes.
                final EditorListener runner = refreshing(tab.getActionHandler());
                runner.execute((clientFactory, progress, cancel, errorReporter) -> {
                    try {
                        // The sides are written inside the command, so the work happens in the
                        // runner with the command's cancel token. An IOException is turned into a
                        // RepositoryException named after the command, or after "Conflict Solver"
                        // when the internal solver is used.
                        return solver.solve(file, writeSides(file, cancel), runner, reporter);
                    } catch (IOException e) {
                        throw new RepositoryException("The conflict solver could not be started: " + e.getMessage(), Objects.toString(command, "Conflict Solver"));
                    }
                });
            }

            @Override
            protected boolean isEnabled() {
                // Matches the early return in execute, so the item is disabled in exactly the
                // cases where it would do nothing.
                return shownTab.get() != null && !selected(WorkingTreeFile::isConflicted).isEmpty();
            }
        };
        action.bindTo(ActionIds.conflictSolver);
        return action;
    }

    /** The command line configured for the file name ("pattern=command" lines, the first matching pattern's), else Merge Tools', else null. */
    @Nullable
    private String findSolver(@NotNull String fileName) {
        final String list = app.getConfig().getGeneralSettings().getConflictSolvers().getString("list");
        // A null list becomes "", whose single empty line has no '=' and matches nothing.
        for (String line : Objects.requireNonNullElse(list, "").split("\n")) {
            final int equals = line.indexOf('=');
            // A line without '=', or with '=' first (equals > 0 fails), is skipped. The glob is
            // matched against the file name alone. For example, "*.xml = xmerge" with name "a.xml"
            // yields "xmerge".
            if (equals > 0 && FileSystems.getDefault().getPathMatcher("glob:" + line.substring(0, equals).strip()).matches(Path.of(fileName))) {
                return line.substring(equals + 1).strip();
            }
        }
        // This fallback can also be null, which selects the internal solver.
        return app.getSession().getToolLauncher().getCommand(ToolLauncher.MERGE);
    }

    // the base, ours and theirs sides of the conflicted file (the index's stages 1-3; a missing one is empty) as temporary files
    @NotNull
    private ConflictFiles writeSides(@NotNull TreeKey file, @NotNull CancelToken cancel) throws IOException, RepositoryException {
        // A fresh directory per call keeps the sides of different solver runs from overwriting
        // each other.
        final Path folder = Files.createTempDirectory("norterex-conflict");
        final String name = file.getName();
        final Path[] sides = new Path[3];
        final String[] labels = {"BASE", "LOCAL", "REMOTE"};
        for (int stage = 1; stage <= 3; stage++) {
            // For "a.txt" this gives BASE.a.txt, LOCAL.a.txt and REMOTE.a.txt, index stages 1, 2
            // and 3.
            final Path side = folder.resolve(labels[stage - 1] + "." + name);
            try (OutputStream out = Files.newOutputStream(side)) {
                // The ":stage:path" form of git show prints that stage's blob. Stdout goes into
                // the side file and stderr is discarded. It runs in the directory of the file's
                // reader.
                new GitExecutable(git()).run(List.of(git().toString(), "show", ":" + stage + ":" + file.getPath().getPath()),
                                             file.getReader().getPath(), out, OutputStream.nullOutputStream(), null, Map.of(), cancel, StreamMode.DEFAULT);
            }
            sides[stage - 1] = side;
        }
        return new ConflictFiles(file, TreeKey.resolve(file), name, sides[0], labels[0], sides[1], labels[1], sides[2]);
    }

    @NotNull
    private Path git() {
        // Read on each call, so a changed Git executable setting takes effect at the next run.
        return app.getConfig().getGitSettings().getExecutableOrDefault();
    }

    /**
     * Turns the files selected when the item is chosen into the command that acts on them.
     */
    interface FilesCommand {
        @NotNull
        ViewFactory create(@NotNull List<TreeKey> files);
    }

    // an action on the selected working-tree files it accepts: their command runs on the tab, which then reads its repository again
    @NotNull
    private Action2 create(@NotNull String text, @NotNull Event2 id, @NotNull Predicate<WorkingTreeFile> accepts, @NotNull FilesCommand command) {
        final Action2 action = new Action2(text) {
            @Override
            protected void execute() {
                final List<TreeKey> files = selected(accepts);
                final RepoControls tab = shownTab.get();
                // Nothing runs with an empty selection or with no shown tab.
                if (!files.isEmpty() && tab != null) {
                    refreshing(tab.getActionHandler()).execute(command.create(files));
                }
            }

            @Override
            protected boolean isEnabled() {
                return shownTab.get() != null && !selected(accepts).isEmpty();
            }
        };
        action.bindTo(id);
        return action;
    }

    @NotNull
    private List<TreeKey> selected(@NotNull Predicate<WorkingTreeFile> accepts) {
        final ViewState state = stateProvider.getViewState();
        // Without a selected event or details view there is no file selection, so every action
        // sees an empty list.
        if (state.event == null || state.details == null) {
            return List.of();
        }
        final List<TreeKey> files = new ArrayList<>();
        for (WorkingTreeFile file : state.details.getSelected()) {
            if (accepts.test(file)) {
                // Each accepted path is paired with the repository of the selected event.
                files.add(new TreeNode2(state.event.getRepository(), file.getPath()));
            }
        }
        return files;
    }

    // the tab's command runner, whose commands make the tab read its repository again when done
    @NotNull
    private EditorListener refreshing(@NotNull EditorListener runner) {
        // The refresh Runnable is fetched once, when the wrapper is made, and reused for every
        // command run through it.
        final Runnable refreshTab = refresh.get();
        return new EditorListener() {
            @Override
            public void execute(@NotNull ViewFactory command) {
                runner.execute((clientFactory, progress, cancel, errorReporter) -> {
                    try {
                        // On success, refreshTab is combined with the command's result so that it
                        // runs after that result.
                        return EdtTask.combine(command.run(clientFactory, progress, cancel, errorReporter), owner -> refreshTab.run());
                    } catch (RepositoryException e) {
                        // On failure the reload is still scheduled before rethrowing. The tab then
                        // shows whatever state a partly run command left, such as a checkout done
                        // before a failed add.
                        Cleanup.asyncExec(refreshTab, reporter);
                        throw e;
                    }
                });
            }

            @Override
            public boolean isDisposed() {
                // The wrapper has no state of its own, so it counts as disposed exactly when the
                // tab's runner does.
                return runner.isDisposed();
            }
        };
    }
}
