package norterex;

/** A commit annotation entry of the AI configuration whose keys don't fit together. */
public class InvalidConfigException extends Exception {
    public InvalidConfigException(String message) {
        super(message);
    }
}
