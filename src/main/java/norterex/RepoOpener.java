package norterex;

import org.jetbrains.annotations.NotNull;

public interface RepoOpener {
    void open(@NotNull Repository currentRepo, @NotNull RepoLocation targetLocation);
}
