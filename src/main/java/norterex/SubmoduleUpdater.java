package norterex;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** After a pull: updates the submodules to the commits the superproject records now (git submodule update). */
public final class SubmoduleUpdater {
    @NotNull
    private final Path root;
    private final boolean force;
    @NotNull
    private final SubmoduleResolver resolver;
    @NotNull
    private final SubmoduleArgs mode;
    @NotNull
    private final SubmoduleConfig config;

    private SubmoduleUpdater(@NotNull Path root, boolean force, @NotNull SubmoduleResolver resolver, @NotNull SubmoduleArgs mode,
                             @NotNull SubmoduleConfig config) {
        this.root = root;
        this.force = force;
        this.resolver = resolver;
        this.mode = mode;
        this.config = config;
    }

    /** Whether pulls of the repository update its submodules (submodule.recurse). */
    public static boolean isEnabled(@NotNull FetchSettings settings) {
        return settings.isRecurseSubmodules();
    }

    @NotNull
    public static SubmoduleUpdater create(@NotNull Path root, boolean force, @NotNull SubmoduleResolver resolver, @NotNull SubmoduleArgs mode,
                                          @NotNull SubmoduleConfig config) {
        return new SubmoduleUpdater(root, force, resolver, mode, config);
    }

    /**
     * Runs the update, if there is one: of the given submodule paths (null: all), initializing new submodules with
     * {@code init}; {@code force} also for a submodule whose work tree has changes.
     */
    public static void run(@Nullable SubmoduleUpdater updater, @Nullable Set<String> paths, boolean init, boolean force, @NotNull SubmoduleMode when,
                           @NotNull CommandOutput output, @NotNull ProgressMonitor trace, @NotNull Action3 progress, @NotNull CancelToken cancel)
            throws RepositoryException {
        if (updater == null || updater.resolver.getPaths().isEmpty()) {
            return;
        }
        progress.setText("Updating submodules of " + updater.root.getFileName());
        final List<String> arguments = new ArrayList<>(List.of("submodule", "update", "--" + updater.mode.name()));
        if (init) {
            arguments.add("--init");
        }
        if (force || updater.force) {
            arguments.add("--force");
        }
        if (updater.config.recursive()) {
            arguments.add("--recursive");
        }
        if (paths != null) {
            arguments.add("--");
            arguments.addAll(paths);
        }
        updater.resolver.getRepository().runWithHelpers(cancel, arguments.toArray(String[]::new));
        progress.setProgress(1, 1);
    }
}
