/*
 * Image provider for a hit CustomItem: it returns no image, reports itself disabled, and on each
 * event passes the RichTextSink to the item's action.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

class CustomItemDrawer extends AbstractImageProvider {
    final CustomItem item;

    CustomItemDrawer(Object key, CustomItem item) {
        super(key);
        this.item = item;
    }

    @Override
    public Image createImage(@NotNull CellStyle style, @NotNull Display display) {
        return null;
    }

    @Override
    public void onEvent(@NotNull RichTextSink sink) {
        item.action.accept(sink);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
