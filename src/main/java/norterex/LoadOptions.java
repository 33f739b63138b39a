package norterex;

/**
 * Options for loading the commit net. A commit limit of 0 loads every reachable commit.
 */
public final class LoadOptions {
    private final int commitLimit;

    public LoadOptions(int commitLimit) {
        this.commitLimit = commitLimit;
    }

    int getCommitLimit() {
        return commitLimit;
    }
}
