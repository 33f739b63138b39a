package norterex;

/** Which config values a read sees: {@code git} reads them as git does, over the system, global and the file's own. */
public enum ValueSource {
    git
}
