/*
 * Holds one cursor request of its owning ChangeSet: its cursor, priority, name and an optional
 * child set; set changes the active flag and asks the owner to apply its cursors again.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** One cursor request of a {@link ChangeSet}: its cursor shows while the request is active. */
public final class CursorState {
    final ChangeSet owner;
    final int cursor;
    final int priority;
    private final String name;
    @Nullable final ChangeSet child;
    boolean active;

    CursorState(@NotNull ChangeSet owner, int cursor, int priority, @NotNull String name, @Nullable ChangeSet child) {
        this.owner = owner;
        this.cursor = cursor;
        this.priority = priority;
        this.name = name;
        this.child = child;
    }

    public void set(boolean active) {
        // Only a real change of the flag makes the owner apply again; repeated calls with the same
        // value do nothing.
        if (this.active != active) {
            this.active = active;
            owner.apply();
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
