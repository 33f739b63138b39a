package norterex;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The text colour of each of the first count characters of a line, or null for none. */
public interface ColorArrayProvider {
    @Nullable
    Color[] getColors(int line, int count, @NotNull StyleColorProvider palette);
}
