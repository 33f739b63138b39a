package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The colours the merge editor paints its change blocks with, light or dark. */
public final class Renderer implements LineDocument {
    private final boolean dark;

    Renderer(boolean dark) {
        this.dark = dark;
    }

    /** The background of a block's lines: conflicts red, taken ones green, the others (changed on one side) blue; null for none. */
    @Nullable
    Color getBlockBackground(@NotNull BlockStatus status) {
        return switch (status) {
            case CONFLICT -> color(dark ? new RGB(96, 40, 40) : new RGB(255, 214, 214));
            case TAKEN -> color(dark ? new RGB(40, 80, 48) : new RGB(212, 245, 212));
            case CHANGED -> color(dark ? new RGB(40, 56, 88) : new RGB(218, 230, 255));
            case UNCHANGED -> null;
        };
    }

    /** The outline of a block in the gutters and overviews. */
    @NotNull
    Color getBlockBorder(@NotNull BlockStatus status) {
        return switch (status) {
            case CONFLICT -> color(new RGB(208, 64, 64));
            case TAKEN -> color(new RGB(64, 160, 80));
            default -> color(new RGB(96, 128, 208));
        };
    }

    @NotNull
    Color getCurrentBlockBorder() {
        return Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
    }

    @NotNull
    Color getBackground() {
        return Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
    }

    @NotNull
    private Color color(@NotNull RGB rgb) {
        // colours hold no OS resource in this SWT, so they need no disposal
        return new Color(rgb);
    }
}
