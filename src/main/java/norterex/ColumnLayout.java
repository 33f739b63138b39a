package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ColumnLayout {
    public static final ColumnLayout DEFAULT = new ColumnLayout(ColumnSettings.DEFAULT);

    private final @NotNull ColumnSettings settings;

    public ColumnLayout(@NotNull ColumnSettings settings) {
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
    public List getColumns() { final List columnList = settings.getColumnList();
        return columnList;
    }
}
