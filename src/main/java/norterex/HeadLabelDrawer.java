/*
 * Hover provider for the HEAD label: it gives no image, reports itself disabled and, on an event,
 * appends its owner to the sink as text.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/**
 * The hover target of the "HEAD" label.
 */
class HeadLabelDrawer extends AbstractImageProvider {
    HeadLabelDrawer(String key, GraphElement element) {
        super(key);
    }

    @Override
    public Image createImage(@NotNull CellStyle style, @NotNull Display display) {
        return null;
    }

    @Override
    public void onEvent(@NotNull RichTextSink sink) {
        // The owner is cast to String, so this needs an owner of that type.
        sink.appendText((String) getOwner());
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
