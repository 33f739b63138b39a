package norterex;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * The hover target of a ref label; its owner is the label's style, which the row style compares
 * to highlight the hovered ref.
 */
class RefLabelDrawer extends AbstractImageProvider {
    final AbstractRefLabel label;

    RefLabelDrawer(ChangeInfo key, GraphElement element, AbstractRefLabel label) {
        super(key);
        this.label = label;
    }

    @Override
    public Image createImage(@NotNull CellStyle style, @NotNull Display display) {
        return null;
    }

    @Override
    public void onEvent(@NotNull RichTextSink sink) {
        label.paintTo(sink);
    }
}
