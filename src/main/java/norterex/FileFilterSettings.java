package norterex;

/** The search options of the file lists (the files pane's search bar); the search reads none of them yet. */
public final class FileFilterSettings {
}
