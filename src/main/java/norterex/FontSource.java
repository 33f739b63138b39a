package norterex;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/** A font setting of the text components; each call creates a new font, which the caller owns and disposes. */
public interface FontSource {
    @NotNull
    Font createFont(@NotNull Display display);
}
