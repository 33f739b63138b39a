package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for reading tracked file information.
 */
public interface TrackedFile {

    @NotNull
    Path getPath();

    @NotNull
    FileStatus getStatus();

}
