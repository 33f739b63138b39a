/*
 * IOException that carries an int code; wrap keeps the cause and appends the info text after the
 * cause's message.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class CodedIOException extends IOException {
    private final int code;

    public static CodedIOException wrap(String info, IOException e, int code) {
        // For example, a cause message "timed out" with info "GET /x" gives "timed out:\n\nGET
        // /x".
        return new CodedIOException(e.getMessage() + ":\n\n" + info, e, code);
    }

    public CodedIOException(@Nullable String msg, IOException cause, int code) {
        super(msg, cause);
        this.code = code;
    }

    private CodedIOException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
