package norterex;

import java.io.IOException;

public final class ValidationException extends IOException {
}
