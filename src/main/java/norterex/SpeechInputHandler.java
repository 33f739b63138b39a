package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * Speech input (dictation) for a prompt widget.
 */
public interface SpeechInputHandler {

    /**
     * Creates the speech input control under the given parent.
     */
    void createControl(@NotNull Composite parent);

    /**
     * Attaches the control to the given settings.
     */
    void attachTo(@NotNull Settings settings);

    /**
     * Starts speech input.
     */
    void start() throws ConfigException;

    /**
     * Resets transient state. Does nothing by default.
     */
    default void reset() {}
}
