/*
 * Wraps a remote's name as a value whose equality and hash code come from the name alone, so two
 * instances built from the same name match in sets and maps.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The remote a remote-tracking branch belongs to, by name. */
public final class RemoteInfo {
    @NotNull private final String name;

    RemoteInfo(@NotNull String name) {
        this.name = name;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument or one of another type fails the instanceof pattern and yields false.
        return obj instanceof RemoteInfo other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
