package norterex;

import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** Tells listeners that what they show has to be drawn again (date format or settings changed); a listener lives as long as its control. */
public interface ChangeNotifier {
    void addListener(@NotNull Control owner, @NotNull Runnable listener);
}
