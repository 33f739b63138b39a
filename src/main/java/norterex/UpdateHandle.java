package norterex;

import java.io.IOException;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/** One open update of an Agent conversation storage; closing records the end of the update. */
public final class UpdateHandle implements AutoCloseable {
    private final @NotNull AgentStorage storage;
    private final @NotNull AgentFileSystem fileSystem;
    private final @NotNull UUID updateId;

    UpdateHandle(@NotNull AgentStorage storage, @NotNull AgentFileSystem fileSystem, @NotNull UUID updateId) {
        this.storage = storage;
        this.fileSystem = fileSystem;
        this.updateId = updateId;
    }

    @Override
    public void close() throws IOException {
        storage.endUpdate(fileSystem, updateId);
    }
}
