package norterex;

import org.jetbrains.annotations.NotNull;

/** Told by a {@link Repository4} that the repository changed. */
public interface Repository4Listener {
    void repositoryChanged(@NotNull Repository4 repository);
}
