/*
 * Callbacks for row changes and refresh events, with a shared do-nothing NO_OP instance.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface StatusListener extends StatusBase {
    public static final StatusListener NO_OP = new NoOpStatusListener();

    public void onChange(@NotNull LogRow row);

    public void onRefresh(@NotNull StatusEvent event);
}
