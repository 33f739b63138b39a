package norterex;

/**
 * Which merges the log of a subtree path follows: merges that changed the path, merges that
 * changed or added it, or also insignificant merges; or none.
 */
public final class SubtreeMode extends NamedEnum {
    public static final SubtreeMode CHANGED_ONLY = new SubtreeMode("changedOnly");
    public static final SubtreeMode CHANGED_ADDED = new SubtreeMode("changedAdded");
    public static final SubtreeMode INSIGNIFICANT = new SubtreeMode("insignificant");
    public static final SubtreeMode DISABLED = new SubtreeMode("disabled");
    public static final SubtreeMode DEFAULT = CHANGED_ONLY;

    private SubtreeMode(String name) {
        super(name);
    }
}
