/*
 * Image provider for a graph row that uses the row's node commit as its owner. It creates no
 * image, returning null as ImageProvider permits, and ignores events.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

public class DefaultImageProvider extends AbstractImageProvider {

    public DefaultImageProvider(NodeGraphRow row) {
        super(row.getNode().getCommit());
    }

    @Override
    public Image createImage(@NotNull CellStyle cellStyle, @NotNull Display display) {
        return null;
    }

    @Override
    public void onEvent(@NotNull RichTextSink richTextSink) {

    }
}
