package norterex;

import org.jetbrains.annotations.NotNull;

import norterex.merge.HighlightMode;

/** How a merge editor pane shows its text: the result pane or a side, whether its changes are marked, and the colours. */
public final class PaneOptions {
    private final boolean merge;
    @NotNull
    private final PaneCallbacks callbacks;
    @NotNull
    private final Renderer renderer;
    @NotNull
    private HighlightMode highlightMode = HighlightMode.CHARACTERS;

    PaneOptions(boolean merge, @NotNull PaneCallbacks callbacks, @NotNull Renderer renderer) {
        this.merge = merge;
        this.callbacks = callbacks;
        this.renderer = renderer;
    }

    @NotNull
    Renderer getRenderer() {
        return renderer;
    }

    @NotNull
    public HighlightMode getHighlightMode() {
        return highlightMode;
    }

    void setHighlightMode(@NotNull HighlightMode highlightMode) {
        if (this.highlightMode != highlightMode) {
            this.highlightMode = highlightMode;
            callbacks.changed();
        }
    }
}
