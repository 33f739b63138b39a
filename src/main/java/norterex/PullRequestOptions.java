package norterex;

/** Low-level options of the pull requests the branch list shows. */
final class PullRequestOptions {
    /** Leaves out pull requests whose details the provider didn't send. */
    static final boolean skipWithoutDetails = Settings.getBoolean("standard.branches.pullRequests.skipWithoutDetails", false);

    private PullRequestOptions() {
    }
}
