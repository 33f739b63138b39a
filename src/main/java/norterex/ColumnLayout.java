/*
 * Immutable value wrapper around a HeadState whose equality and hash code come entirely from that
 * state, so layouts built from equal states are interchangeable as map keys. DEFAULT wraps
 * HeadState.NONE, and getColumns returns the state's commit list.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ColumnLayout {
    public static final ColumnLayout DEFAULT = new ColumnLayout(HeadState.NONE);

    private final @NotNull HeadState settings;

    public ColumnLayout(@NotNull HeadState settings) {
        this.settings = settings;
    }

    @Override
    public int hashCode() {
        return settings.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ColumnLayout other)) {
            return false;
        }
        return settings.equals(other.settings);
    }

    @NotNull
    public List getColumns() { final List columnList = settings.getCommits();
        return columnList;
    }
}
