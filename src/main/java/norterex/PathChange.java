/*
 * Describes one changed path by its source and target, with a mutable marked flag and an optional
 * web URL. A rename is detected only by the two paths differing. The source path is the one used
 * for display and for finding the owning repository.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PathChange {
    @NotNull
    private final Path source;
    @NotNull
    private final Path target;
    @Nullable
    private RepoUrl webUrl;

    private boolean marked;

    public PathChange(@NotNull Path source, @NotNull Path target) {
        this.source = source;
        this.target = target;
    }

    /**
     * Equality and hash come from Object, so two instances holding the same paths stay distinct,
     * for example as map or set keys.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return source.toString();
    }

    public boolean isRenamed() {
        return !source.equals(target);
    }

    @NotNull
    public Path getSource() {
        return source;
    }

    @NotNull
    public Path getTarget() {
        return target;
    }

    /**
     * Resolves through the source path, so a renamed change is looked up by where it came from.
     */
    @Nullable
    public Repository5 resolveIn(@NotNull RepositoryResolver repository) {
        return repository.findRepository(source);
    }

    public boolean isMarked() {
        return marked;
    }

    /**
     * Returns whether the flag really changed. Marking a change that is already marked returns
     * false and leaves the state as it was.
     */
    public boolean setMarked(boolean marked) {
        if (marked == this.marked) {
            return false;
        }
        this.marked = marked;
        return true;
    }

    @Nullable
    public RepoUrl getWebUrl() {
        return this.webUrl;
    }

    public void setWebUrl(@Nullable RepoUrl webUrl) {
        this.webUrl = webUrl;
    }
}
