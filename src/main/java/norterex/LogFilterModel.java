package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The text filter of a log view.
 */
public interface LogFilterModel {
    /**
     * Sets the filter text (null for no filter); fireExplicitChange tells listeners that the user
     * changed the filter.
     */
    void setFilter(@Nullable String text, boolean regEx, boolean fireExplicitChange);
}
