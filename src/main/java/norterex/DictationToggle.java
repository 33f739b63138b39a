package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/**
 * The composer's toggle dictation button as a dictation flow drives it: its control, its visual state, its reset, and
 * whether it is pressed.
 */
interface DictationToggle {
    @NotNull Control getDictateControl();

    void updateState(@NotNull String label, boolean enabled, boolean running, boolean toggled, @NotNull String tooltip);

    void resetRecording();

    boolean isPressed();
}
