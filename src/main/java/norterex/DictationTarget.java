package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * The widget in which the dictation flow shows its state.
 */
interface DictationTarget {
    /**
     * The control that receives the dictation mouse events and whose
     * display carries the mouse-up filter.
     */
    @NotNull Control getControl();

    /**
     * Pushes the visual state - button text, enabled, selected, holdActive,
     * and tooltip - to the widget.
     */
    void updateState(@NotNull String buttonText, boolean enabled, boolean selected, boolean holdActive, @NotNull String tooltip);

    /**
     * Returns the widget to the inactive visual state.
     */
    void reset();

    /**
     * Whether the widget currently accepts dictation gestures.
     */
    default boolean isAvailable() {
        return this.getControl().isEnabled();
    }
}
