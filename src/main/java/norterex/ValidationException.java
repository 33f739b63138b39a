package norterex;

import java.io.IOException;

public final class ValidationException extends IOException {
    public ValidationException() {
    }

    /** Says why the input is not valid. */
    public ValidationException(String message) {
        super(message);
    }
}
