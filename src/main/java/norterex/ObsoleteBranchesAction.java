/*
 * Selects the local branches whose tips are already reachable from HEAD in the branch list of the
 * shown tab. The action is enabled only while a repository event and a shown tab exist and the
 * repository has a head commit. execute runs git for-each-ref --merged HEAD in a background
 * repository task, leaves out the current branch, and hands back a task that applies the selection
 * afterwards.
 */
package norterex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Branch > Select Obsolete Branches: selects in the branch list the local branches whose commits the current branch
 * already contains (git's --merged HEAD), the current one left out, so that they can be looked at or deleted.
 */
final class ObsoleteBranchesAction extends Action2 {
    @NotNull
    private final AppContext app;
    @NotNull
    private final StateProvider stateProvider;
    @NotNull
    private final ErrorReporter reporter;
    @NotNull
    private final Supplier<RepoControls> shownTab;

    ObsoleteBranchesAction(@NotNull AppContext app, @NotNull StateProvider stateProvider, @NotNull ErrorReporter reporter,
                           @NotNull Supplier<RepoControls> shownTab) {
        super("Select Obsolete Branches");
        this.app = app;
        this.stateProvider = stateProvider;
        this.reporter = reporter;
        this.shownTab = shownTab;
        bindTo(ActionIds.branchesSelectObsolete);
    }

    @Override
    protected boolean isEnabled() {
        final RepoEvent event = stateProvider.getEvent();
        // Without a head commit there is no HEAD to compare against, so the action stays disabled.
        return event != null && shownTab.get() != null && event.getRepository().getHeadCommit() != null;
    }

    @Override
    protected void execute() {
        final RepoEvent event = stateProvider.getEvent();
        final RepoControls controls = shownTab.get();
        if (event == null || controls == null) {
            return;
        }
        final ConversationRef repository = event.getRepository();
        // The git executable is read from the settings each time the action runs.
        final GitContext context = new GitContext(app, app.getConfig().getGitSettings().getExecutableOrDefault(), repository, reporter);
        context.getTaskRunner().run(new RepositoryTask(repository) {
            @Nullable
            @Override
            protected EdtTask execute(@NotNull TreeKey root, @NotNull Repository7 client, @NotNull ExecutionScope scope,
                                      @NotNull ProgressMonitor trace, @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
                final List<String> lines = new ArrayList<>();
                // Prints one full ref name per merged local branch, e.g. refs/heads/feature.
                client.run(new LineCollector(lines), CancelToken.NONE, "for-each-ref", "--merged", "HEAD", "--format=%(refname)", "refs/heads/");
                final Set<BranchRef2> obsolete = new HashSet<>();
                for (String line : lines) {
                    // Blank lines are skipped, and the current branch is left out because HEAD
                    // always contains it.
                    if (!line.isBlank() && !BranchRef2.of(line).equals(repository.getBranch())) {
                        obsolete.add(BranchRef2.of(line));
                    }
                }
                return owner -> {
                    // Selects nothing if the user switched tabs while git was running, so the
                    // result never lands in another repository's list.
                    if (shownTab.get() == controls) {
                        controls.selectBranches(obsolete);
                    }
                };
            }
        }, new TaskLabel("Select Obsolete Branches"));
    }
}
