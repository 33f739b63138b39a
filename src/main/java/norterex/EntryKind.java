/*
 * Entry kinds, of which SteeringPolicy tests MODEL_OUTPUT and STEERING.
 */
package norterex;

public enum EntryKind {
    PREPARATION,
    PROMPT,
    MODEL_OUTPUT,
    STEERING,
    TOOL_CALL,
    ACTIVITY,
    STREAM_OUTPUT,
    RAW_OUTPUT,
    TERMINAL
}
