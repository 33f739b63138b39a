package norterex;

/** The order of the log's commits: by commit time, or the commits of a branch kept together. */
public final class CommitOrder extends NamedEnum {
    public static final CommitOrder CHRONOLOGICAL = new CommitOrder("chronological");
    public static final CommitOrder BRANCH_GROUPED = new CommitOrder("branchGrouped");

    private CommitOrder(String name) {
        super(name);
    }
}
