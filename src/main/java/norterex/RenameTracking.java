package norterex;

/**
 * The commit order of a log.
 */
public final class RenameTracking extends NamedEnum {
    public static final RenameTracking DEFAULT = new RenameTracking("default");

    private RenameTracking(String name) {
        super(name);
    }
}
