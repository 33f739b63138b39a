package norterex;

/** A task that talks to a repository's remotes. */
public interface PullCapability {
    /** Whether the task is pointless without a configured remote. */
    boolean isRemoteRequired();
}
