package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Collects the paths of the changes of a tree walk.
 */
final class ChangedPathCollector implements ChangeVisitor {
    @NotNull private final Set<RelativePath> paths;

    ChangedPathCollector(@NotNull Set<RelativePath> paths) {
        this.paths = paths;
    }

    @Override
    public void visit(@NotNull RefUpdate update) {
        paths.add(update.getRepo());
    }

    @Override
    public void checkCancelled() {
    }
}
