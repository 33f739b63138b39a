package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Agent storage is busy: a file is held open elsewhere. */
final class AgentFileSystemException extends IOException {
    AgentFileSystemException(@NotNull String message, @NotNull Throwable cause) {
        super(message, cause);
    }
}
