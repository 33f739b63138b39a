/*
 * Callback that receives a HighlightBinder when a scroll is reported.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface ScrollListener {
    void scrolled(@NotNull HighlightBinder binder);
}
