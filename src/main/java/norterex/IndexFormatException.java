package norterex;

import java.io.IOException;

/**
 * A pack index file is not in the format a reader expects.
 */
class IndexFormatException extends IOException {
    IndexFormatException(String message) {
        super(message);
    }
}
