package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The factor the control's monitor scales by (1 at 100 %, 2 at 200 %), for sizes given in unscaled pixels. */
final class ScaleUtil {
    private ScaleUtil() {
    }

    static int getScaleUnit(@NotNull Control control) {
        return Math.max(1, Math.round(control.getMonitor().getZoom() / 100f));
    }
}
