/*
 * Owns a single EventDispatcher, created with the object, which getDispatcher returns on every
 * call.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The application's window events. */
public final class AppEvents {
    @NotNull
    private final EventDispatcher dispatcher = new EventDispatcher();

    @NotNull
    public EventDispatcher getDispatcher() {
        return dispatcher;
    }
}
