package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Decides whether a log view shows an item of its row: the items shown in its place, or null to leave it out. */
@FunctionalInterface
public interface RowFilter {
    @Nullable
    List filter(@NotNull Object item);
}
