/*
 * Image provider for a hit ref summary label: it returns no image, reports itself disabled, and on
 * each event writes the summary's branch and tag tooltip into the given RichTextSink.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

class RefSummaryDrawer extends AbstractImageProvider {
    final RefGroupItem summary;

    RefSummaryDrawer(Object key, RefGroupItem summary) {
        super(key);
        this.summary = summary;
    }

    @Override
    public Image createImage(@NotNull CellStyle style, @NotNull Display display) {
        return null;
    }

    @Override
    public void onEvent(@NotNull RichTextSink sink) {
        summary.appendTooltip(sink);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
