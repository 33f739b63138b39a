package norterex;

/** The source of the data a view shows from its cache; tells whether it is reading it anew now. */
@FunctionalInterface
public interface CacheSource {
    boolean isUpdating();
}
