package norterex;

/** What a graph column's task scheduler starts when it is started. */
@FunctionalInterface
public interface TaskHost {
    void startHost();
}
