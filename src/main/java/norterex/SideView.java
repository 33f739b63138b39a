package norterex;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

/** The moved-block editor of one side with its ruler, below its banner: what the overlay shows in place of the side. */
final class SideView {
    @NotNull private final Control container;
    @NotNull private final Composite body;
    @NotNull private final ComparisonEditor editor;
    @NotNull private final InfoBanner banner;

    SideView(@NotNull Control container, @NotNull Composite body, @NotNull ComparisonEditor editor, @NotNull InfoBanner banner) {
        this.container = container;
        this.body = body;
        this.editor = editor;
        this.banner = banner;
    }

    /** The host of banner and body, shown in the side's place. */
    @NotNull
    Control getContainer() {
        return container;
    }

    /** The editor with its ruler. */
    @NotNull
    Composite getBody() {
        return body;
    }

    @NotNull
    ComparisonEditor getEditor() {
        return editor;
    }

    @NotNull
    InfoBanner getBanner() {
        return banner;
    }

    /** The height above the editor's text: the banner shown over it. */
    int getHeight() {
        return body.getLocation().y;
    }
}
