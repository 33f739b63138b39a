package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A push of planned ref updates to a remote with git (the program's SSH relay and password prompt included). A push the
 * remote refuses fails with the remote's message, which the task running it shows in its window (the owner).
 */
final class PushExecution {
    @NotNull
    private final Remote remote;
    @NotNull
    private final RefUpdatePlan plan;
    private final boolean force;
    @NotNull
    private PushMode mode = PushMode.off;

    PushExecution(@NotNull Remote remote, @NotNull RefUpdatePlan plan, boolean force, @NotNull ErrorReporter owner) {
        this.remote = remote;
        this.plan = plan;
        this.force = force;
    }

    void setMode(@NotNull PushMode mode) {
        this.mode = mode;
    }

    void run(@NotNull Repository7 repository, @NotNull ExecutionScope scope, @NotNull Action3 progress, @NotNull CancelToken cancel)
            throws RepositoryException {
        final List<String> arguments = new ArrayList<>(List.of("push", "--porcelain"));
        if (force) {
            arguments.add("--force-with-lease");
        }
        if (mode == PushMode.off) {
            arguments.add("--recurse-submodules=no");
        }
        if (!plan.isMapped()) {
            arguments.add("--set-upstream");
        }
        arguments.add(remote.getName());
        arguments.addAll(plan.getRefSpecs());
        scope.setText("Pushing to " + remote.getName());
        progress.setProgress(0, 1);
        scope.getOutput().log("git " + String.join(" ", arguments));
        final ChangeBatch<String, String> output = repository.runWithHelpers(cancel, arguments.toArray(String[]::new));
        output.first.lines().forEach(scope.getOutput()::writeStdout);
        output.second.lines().forEach(scope.getOutput()::writeStderr);
        progress.setProgress(1, 1);
    }
}
