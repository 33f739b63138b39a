package norterex;

import org.jetbrains.annotations.NotNull;

/** Hands the right gutter the bands of the change pairs between the merge pane and the right (theirs) pane. */
final class RightRefresher {
    @NotNull
    private final AbstractMergePanel panel;
    @NotNull
    private final Renderer renderer;

    RightRefresher(@NotNull AbstractMergePanel panel, @NotNull Renderer renderer) {
        this.panel = panel;
        this.renderer = renderer;
    }

    void refresh() {
        if (panel.rightGutter == null || panel.rightGutter.isDisposed() || panel.rightPane == null || panel.mergePane == null) {
            return;
        }
        panel.rightGutter.setBackground(renderer.getBackground());
        panel.rightGutter.setBands(LeftRefresher.bands(panel.rightPane, panel.mergePane, false), LeftRefresher.current(panel.mergePane));
    }
}
