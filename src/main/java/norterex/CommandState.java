package norterex;

/** Tells the panes of a repository tab whether a command is being processed (drops are refused meanwhile). */
@FunctionalInterface
public interface CommandState {
    boolean isProcessingCommand();
}
