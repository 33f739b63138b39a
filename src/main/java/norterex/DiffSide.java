/*
 * One side of a comparison, exposing its current text and a revision number.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface DiffSide {
    @NotNull
    ItemList getText();

    long getRevision();
}
