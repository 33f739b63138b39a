package norterex;

import org.jetbrains.annotations.Nullable;

/** The lines a {@link LineStyler} colours: the data object behind each line. */
public interface DiffLineSource {
    @Nullable
    Object getRowData(int line);
}
