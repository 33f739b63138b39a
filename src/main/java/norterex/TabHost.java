package norterex;

/**
 * The window or view that holds view tabs (the working-tree window holds the Files tab, the log window its graph tab).
 * The tabs keep it; it asks nothing of them beyond {@link ViewTab}'s own members.
 */
public interface TabHost {
}
