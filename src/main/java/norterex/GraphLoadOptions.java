package norterex;

/** How a repository view's graph is loaded; only the default way exists. */
final class GraphLoadOptions {
    static final GraphLoadOptions DEFAULT = new GraphLoadOptions();

    private GraphLoadOptions() {
    }
}
