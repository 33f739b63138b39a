package norterex;

/**
 * An exception that carries a message for the user besides its technical one.
 */
public interface HasUserMessage {
    String getUserMessage();
}
