package norterex;

/**
 * The "text" state of a file from its attributes.
 */
public enum TextMode {
    TRUE,
    FALSE,
    AUTO
}
