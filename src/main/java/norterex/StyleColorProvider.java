package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("JavaDoc")
public interface StyleColorProvider {
    /**
     * Returns the color for the given style.
     */
    @NotNull Color colorOf(@NotNull ColorSegment style);
}
