package norterex;

/** The window a changes view is shown in; the view hands it on to its base and calls nothing on it. */
public interface ViewHost {
}
