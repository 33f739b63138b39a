package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The rows a filter field filters.
 */
public interface RowSource {
    @NotNull
    List getRows();
}
