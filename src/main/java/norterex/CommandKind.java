package norterex;

/** What kind of command a transcript command item stands for. */
public enum CommandKind {
    COMMAND_EXECUTION,
    FILE_CHANGE
}
