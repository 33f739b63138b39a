package norterex;

/**
 * Data a log entry carries for its owner; the entry only stores it.
 */
public interface EntryOwner {
    /** The path the owner's data is about. */
    @org.jetbrains.annotations.NotNull
    RelativePath getPath();
}
