package norterex;

/** Whether the graph marks commits by their status (metadata kind, upstream); read by HistoryCommitProvider. */
public interface StatusSettings {
    boolean isEnabled();
}
