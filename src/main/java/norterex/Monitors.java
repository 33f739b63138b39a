package norterex;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Monitor;
import org.jetbrains.annotations.NotNull;

public final class Monitors {
    private Monitors() {
    }

    /** The part of the monitor that windows may cover (without task bars and docks). */
    @NotNull
    public static Rectangle getWorkArea(@NotNull Monitor monitor) {
        return monitor.getClientArea();
    }
}
