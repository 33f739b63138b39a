/*
 * Image provider for a hit TextItem: it returns no image, reports isEnabled as false, and hands
 * the RichTextSink of each event to the text item's action consumer.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

class CustomTextDrawer extends AbstractImageProvider {
    final TextItem textItem;

    CustomTextDrawer(Object key, TextItem textItem) {
        super(key);
        this.textItem = textItem;
    }

    @Override
    public Image createImage(@NotNull CellStyle style, @NotNull Display display) {
        return null;
    }

    @Override
    public void onEvent(@NotNull RichTextSink sink) {
        textItem.action.accept(sink);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
