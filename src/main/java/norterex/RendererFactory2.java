package norterex;

import org.jetbrains.annotations.NotNull;

/** Makes the merge editor's colours for the theme. */
public final class RendererFactory2 {
    private RendererFactory2() {
    }

    @NotNull
    public static Renderer create(@NotNull ThemeSettings settings) {
        return new Renderer(settings.isDark());
    }
}
