package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The pull-request state of one repository; a repository with no hosting provider has none to load or merge.
 */
public final class ProviderMerge implements WorkingStatus {
    @NotNull
    private final Path path;

    @NotNull
    public static ProviderMerge create(@NotNull Path path) {
        return new ProviderMerge(path);
    }

    private ProviderMerge(@NotNull Path path) {
        this.path = path;
    }

    @Override
    @NotNull
    public List<? extends Entry> getEntries() {
        return List.of();
    }

    public boolean isMergeable() {
        return false;
    }

    public boolean isEmpty() {
        return true;
    }

    @NotNull
    public String describe() {
        return path.getFileName() + "(no provider)";
    }
}
