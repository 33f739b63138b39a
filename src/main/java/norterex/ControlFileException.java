/*
 * An IOException with two messages, both fixed at construction: getMessage gives the detailed text
 * and getUserMessage a separate human-readable one.
 */
package norterex;

import java.io.IOException;

public class ControlFileException extends IOException implements HasUserMessage {
    
    private final String userMessage;
    
    public ControlFileException(String message, String userMessage) {
        super(message);
        this.userMessage = userMessage;
    }
    
    /**
     * @return  the human-readable message
     */
    @Override
    public String getUserMessage() {
        return this.userMessage;
    }
}
