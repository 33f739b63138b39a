/*
 * Wraps an EdgeRoute as an image provider for a hit route label; it returns no image and forwards
 * each onEvent call, with its RichTextSink, to the wrapped route.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

class CommitLabelDrawer extends AbstractImageProvider {
    final EdgeRoute commitRef;

    CommitLabelDrawer(Object key, EdgeRoute commitRef) {
        super(key);
        this.commitRef = commitRef;
    }

    @Override
    public Image createImage(@NotNull CellStyle style, @NotNull Display display) {
        return null;
    }

    @Override
    public void onEvent(@NotNull RichTextSink sink) {
        commitRef.onEvent(sink);
    }
}
