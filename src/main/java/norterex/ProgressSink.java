package norterex;

/**
 * Receives progress of a long-running operation.
 */
public interface ProgressSink {
    ProgressSink NONE = new ProgressSink() {
    };
}
