package norterex;

/** Whether an output line is taken into the transcript. */
public enum ItemResult {
    ACCEPTED,
    IGNORED
}
