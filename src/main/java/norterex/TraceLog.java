package norterex;

/** Trace switches of the log's graph build. */
final class TraceLog {
    /** log.graph.trace.rowSizes: logs the sizes the graph's rows are given. */
    static final com.miratra.q.core.prop.BooleanProp ROW_SIZE_OPTION = new TraceRowSizesProp();

    private TraceLog() {
    }
}
