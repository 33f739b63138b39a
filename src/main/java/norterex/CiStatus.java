/*
 * An immutable record of one CI run that copies its job list when built. The three filters split
 * those jobs by result into failures, successes and everything else, such as pending jobs.
 */
package norterex;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The last CI run of a branch or pull request: its result, number, start and jobs. */
public final class CiStatus {
    private final @NotNull BuildResult result;
    private final long runNumber;
    private final @Nullable Date startedAt;
    private final @NotNull List<WorkflowJob> builds;

    public CiStatus(@NotNull BuildResult result, long runNumber, @Nullable Date startedAt, @NotNull List<WorkflowJob> builds) {
        this.result = result;
        this.runNumber = runNumber;
        this.startedAt = startedAt;
        // List.copyOf keeps later changes to the caller's list out of this status and rejects null
        // elements.
        this.builds = List.copyOf(builds);
    }

    public @NotNull BuildResult getResult() {
        return result;
    }

    public long getRunNumber() {
        return runNumber;
    }

    /** Null while the run is pending. */
    public @Nullable Date getStartedAt() {
        return startedAt;
    }

    public @NotNull List<WorkflowJob> getBuilds() {
        return builds;
    }

    public @NotNull List<WorkflowJob> getFailedBuilds() {
        return builds.stream().filter(job -> job.getResult() == BuildResult.failure).toList();
    }

    public @NotNull List<WorkflowJob> getSuccessfulBuilds() {
        return builds.stream().filter(job -> job.getResult() == BuildResult.success).toList();
    }

    public @NotNull List<WorkflowJob> getOtherBuilds() {
        // With the two filters above, each job lands in exactly one of the three lists.
        return builds.stream().filter(job -> job.getResult() != BuildResult.failure && job.getResult() != BuildResult.success).toList();
    }
}
