package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** What shows a header above some content (HeaderContentLayout): its control. */
public interface RemoteSource {
    @NotNull
    Control getControl();
}
