/*
 * Holds a hosting provider user's display name, set once by the constructor and read through its
 * getter.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** A user of a hosting provider. */
public final class UserInfo {
    private final @NotNull String displayName;

    public UserInfo(@NotNull String displayName) {
        this.displayName = displayName;
    }

    public @NotNull String getDisplayName() {
        return displayName;
    }
}
