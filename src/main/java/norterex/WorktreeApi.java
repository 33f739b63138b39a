package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorktreeApi {
    /** The refs stamp last registered for the work tree, or null while none is known. */
    @Nullable
    Integer getStamp(@NotNull Path root);
}
