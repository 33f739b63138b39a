package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The program's own conflict solver, for files no command line on Preferences > Conflict Solvers is configured for: the
 * conflict's sides open in the Conflict Solver window (ours, the merge result, theirs); Save writes the result into the
 * work tree file and asks (through {@link ConflictResolveActions}) whether to mark it resolved.
 */
final class InternalConflictSolver implements ConflictSolverHandler {
    @NotNull
    private final AppContext app;

    InternalConflictSolver(@NotNull AppContext app) {
        this.app = app;
    }

    /** Whether no command line is configured (the external solver handles those). */
    @Override
    public boolean canHandle(String cmd) {
        return cmd == null || cmd.isBlank();
    }

    /** Reads the sides (off the UI thread) and returns the task that opens them in the window. */
    @Nullable
    @Override
    public EdtTask solve(TreeKey repo, ConflictFiles files, EditorListener warnOutRef, ErrorReporter callback) throws IOException {
        final String base = read(files.getBasePath());
        final String ours = read(files.getOursPath());
        final String theirs = read(files.getTheirsPath());
        for (Path side : List.of(files.getBasePath(), files.getOursPath(), files.getTheirsPath())) {
            Files.deleteIfExists(side);
        }
        Files.deleteIfExists(files.getBasePath().getParent());
        return owner -> {
            final ConflictSolverPanel solver = new ConflictSolverPanel(app.getMainWindow(), "Conflict Solver", false, null, app.getConfigStore(),
                                                                       app.getPreferences(), app.getThemeContext());
            solver.open(files.getConflictName(), base, ours, theirs, merged -> {
                Files.writeString(files.getConflictPath(), merged, StandardCharsets.UTF_8);
                new ConflictResolveActions(repo, warnOutRef).markResolved(false, solver::close, Cleanup.getErrorReporter());
            });
            // the base variant of the window: ours | common base | theirs, read-only
            final SourceInfo sides = new SourceInfo(files.getConflictName(), Map.of(files.getBasePath().toString(), base,
                                                                                    files.getOursPath().toString(), ours,
                                                                                    files.getTheirsPath().toString(), theirs));
            solver.addButton("Common Base", new CommonBaseOpener(new OpenerOwner(app.getMainWindow(), app.getPreferences(), app), files.getOursPath().toString(),
                                                                 files.getTheirsPath().toString(), files.getBasePath().toString(), sides, app.getConfigStore()));
        };
    }

    @NotNull
    private static String read(@NotNull Path side) throws IOException {
        return Files.exists(side) ? new String(Files.readAllBytes(side), StandardCharsets.UTF_8) : "";
    }
}
