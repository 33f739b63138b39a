/*
 * Turns a CI server's commit statuses into a CiState. It reads each local branch's tip commit from
 * a detached repository, asks the status provider for the statuses of those commits, and folds
 * each branch's statuses into one CiStatus. When nothing differs it returns the previous state
 * object itself, so CiState.merge, which compares by identity, sees no change.
 */
package norterex;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The CI operations of a repository over a CI server's {@link StatusProvider}: the statuses of its branches' tip commits. */
final class CiStatusLoader implements CiOperations {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.ci");

    private final @NotNull StatusProvider provider;

    CiStatusLoader(@NotNull StatusProvider provider) {
        this.provider = provider;
    }

    @Override
    @NotNull
    public CiState load(@NotNull ConversationRef root, @NotNull List<? extends WorkingStatus.Entry> pullRequests, @NotNull CiState previous,
                        @NotNull Progress progress) throws RepositoryException {
        progress.setText("Loading CI statuses");
        final Map<BranchRef2, CommitId> tips = new HashMap<>();
        // The repository is opened only to read refs and is closed before the server call.
        // Branches whose tip cannot be resolved are left out of the request.
        try (Repository6 repository = Repository6.openDetached(root.getPath(), root.getContext())) {
            final ChangeLogEntry refs = ChangeLogEntry.read(repository);
            for (BranchRef2 branch : refs.getBranches()) {
                final CommitId commit = refs.getCommitOf(branch);
                if (commit != null) {
                    tips.put(branch, commit);
                }
            }
        }
        final ChangeBatch loaded;
        try {
            loaded = provider.loadStatuses(new StatusRequest(tips), Set.copyOf(tips.values()), new ProgressMonitor() {
            });
        }
        catch (GraphException e) {
            // An unavailable server keeps the last known statuses rather than clearing them.
            LOG.debug("CI statuses of " + root.getPath() + " not loaded: the CI server is not available");
            return previous;
        }
        final Map<String, CiStatus> branches = new HashMap<>();
        ((StatusMap) loaded.first).asMap().forEach((branch, statuses) -> branches.put(branch.getName(), toCiStatus(statuses)));
        // An empty result becomes CiState.DEFAULT through CiState.of.
        return same(branches, previous.getBranchStatuses()) ? previous : CiState.of(branches);
    }

    /** The run of a branch from its jobs' statuses: failed if a job failed, pending while one runs, else successful. */
    @NotNull
    private static CiStatus toCiStatus(@NotNull List<CommitStatus> statuses) {
        final List<WorkflowJob> jobs = new ArrayList<>();
        long run = 0;
        Date started = null;
        boolean pending = false;
        boolean failed = false;
        for (CommitStatus status : statuses) {
            // A state of other counts as a failure, so it fails the whole run just as a failed job
            // does.
            final BuildResult result = switch (status.getState()) {
                case success -> BuildResult.success;
                case pending -> BuildResult.pending;
                case failure, other -> BuildResult.failure;
            };
            jobs.add(new WorkflowJob(status.getName(), result));
            pending |= result == BuildResult.pending;
            failed |= result == BuildResult.failure;
            try {
                // The run number is the largest numeric description: descriptions 12, 15 and
                // "queued" give 15, and with none numeric it stays 0.
                run = Math.max(run, Long.parseLong(status.getDescription()));
            }
            catch (NumberFormatException e) {
                // a description that is no build number counts for no run
            }
            final Date updated = status.getUpdatedAt();
            // Keeps the latest update time and skips statuses without one.
            if (updated != null && (started == null || updated.after(started))) {
                started = updated;
            }
        }
        // Failure outranks pending, which outranks success: jobs success, pending and failure give
        // failure, while success and pending give pending. With no statuses at all the run is a
        // success numbered 0.
        final BuildResult result = failed ? BuildResult.failure : pending ? BuildResult.pending : BuildResult.success;
        // A pending run reports no start time, matching the null that CiStatus documents for
        // pending runs.
        return new CiStatus(result, run, pending ? null : started, jobs);
    }

    private static boolean same(@NotNull Map<String, CiStatus> loaded, @NotNull Map<String, CiStatus> previous) {
        // Statuses are compared by their rendered text because CiStatus defines no equals of its
        // own. A different set of branches already counts as a change.
        if (!loaded.keySet().equals(previous.keySet())) {
            return false;
        }
        for (Map.Entry<String, CiStatus> entry : loaded.entrySet()) {
            if (!describe(entry.getValue()).equals(describe(previous.get(entry.getKey())))) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    private static String describe(@Nullable CiStatus status) {
        if (status == null) {
            return "";
        }
        // A null start renders as "null", so two pending runs compare equal on that part.
        final StringBuilder text = new StringBuilder(status.getResult() + "#" + status.getRunNumber() + "@" + Objects.toString(status.getStartedAt()));
        for (WorkflowJob job : status.getBuilds()) {
            text.append(' ').append(job.getName()).append('=').append(job.getResult());
        }
        return text.toString();
    }
}
