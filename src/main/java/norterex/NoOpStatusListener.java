/*
 * StatusListener whose change and refresh callbacks both do nothing; shared as
 * StatusListener.NO_OP.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public class NoOpStatusListener
extends NoOpBase
implements StatusListener {
    @Override
    public void onRefresh(@NotNull StatusEvent event) {
    }

    @Override
    public void onChange(@NotNull LogRow row) {
    }
}
