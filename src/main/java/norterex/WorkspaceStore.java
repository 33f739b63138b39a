package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the repositories of the open working trees and is told when one changes.
 */
public interface WorkspaceStore {
    void onRepositoryChanged(@NotNull Config2 repository);

    /** The repository of the working tree at the path (e.g. a submodule), opened with the access policy. */
    @NotNull
    Config2 openConfig(@NotNull Path workTree, @NotNull OpenMode2 accessPolicy);
}
