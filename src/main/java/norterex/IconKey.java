package norterex;

import org.eclipse.swt.graphics.RGB;
import org.jetbrains.annotations.NotNull;

/** What a cached state icon is made for: its state, size, line width and colour. */
record IconKey(@NotNull IconState state, int size, int lineWidth, @NotNull RGB color) {
}
