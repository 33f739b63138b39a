package norterex;

/** The meta information a log context's graph data carries (LogContext.getMetaInfo). */
public interface MetaInfo {
}
