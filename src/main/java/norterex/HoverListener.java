/*
 * Callback given the row entry now under the pointer, or null when none.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public interface HoverListener {
    boolean hoverChanged(@Nullable RowInfo entry);
}
