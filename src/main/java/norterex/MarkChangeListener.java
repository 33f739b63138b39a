package norterex;

import org.jetbrains.annotations.NotNull;

/** Hears the change of the rows marked (selected) in a blame annotation column. */
public interface MarkChangeListener {
    void marksChanged(@NotNull SelectableRowList list);
}
