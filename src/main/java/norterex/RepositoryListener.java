package norterex;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Hears of changes to the known repositories and to which of them the main windows show. */
public interface RepositoryListener {
    void onRepositoryUpdated(@NotNull Repository5 repository);

    void onRepositoriesUpdated(@NotNull Set repositories, @NotNull List events, @NotNull Set states);

    void onRepositoryRemoved(@NotNull Repository5 repository);
}
