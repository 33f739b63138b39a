package norterex;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * The settings content of one agent's preferences tab.
 */
public interface SpeechInputHandler {

    /**
     * Creates the content under the given parent.
     */
    void createContent(@NotNull Composite parent);

    /**
     * Attaches the content to the given settings.
     */
    void attach(@NotNull Mnemonics settings);

    /**
     * Checks and stores the entered settings.
     */
    void stop() throws ConfigException;

    /**
     * Called when the content is shown. Does nothing by default.
     */
    default void start() {}
}
