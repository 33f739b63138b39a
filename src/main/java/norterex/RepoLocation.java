/*
 * Value type for a hosted repository's owner and name: two instances are equal exactly when both
 * strings are equal, the hash follows the same pair, and the text form joins them.
 */
package norterex;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A repository on a hosting provider: its owner and name. */
public final class RepoLocation {
    private final @NotNull String owner;
    private final @NotNull String name;

    public RepoLocation(@NotNull String owner, @NotNull String name) {
        this.owner = owner;
        this.name = name;
    }

    public @NotNull String getOwner() {
        return owner;
    }

    @Override
    public boolean equals(Object obj) {
        // For example, ("a","b") equals another ("a","b") but not ("a","c"); null never matches.
        return obj instanceof RepoLocation other && owner.equals(other.owner) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, name);
    }

    @Override
    public String toString() {
        // Owner "a" and name "b" give "a/b".
        return owner + "/" + name;
    }
}
