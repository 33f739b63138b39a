/*
 * Finds the Markdown source behind a mouse position in an output text widget and offers it as a
 * "Copy Markdown" menu entry. findMarkdownAt maps the event point to a line, the line to a block,
 * and the block's item id to an item of the run. addCopyMarkdown takes that result and adds
 * nothing when it is null.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class MarkdownSelectionSupport {

    @Nullable
    static String findMarkdownAt(
        @NotNull Event event,
        @NotNull StyledText text,
        @Nullable OutputRun run,
        @NotNull LineModel lines
    ) {
        if (event.detail != SWT.NONE || run == null || text.getCharCount() == 0) {
            return null;
        }

        // Event coordinates are converted from display to widget coordinates so they can be tested
        // against the client area and mapped to a line.
        Point point = text.toControl(event.x, event.y);
        if (!text.getClientArea().contains(point)) {
            return null;
        }

        var block = lines.blockAt(text.getLineIndex(point.y));
        if (block == null || !block.isMarkdown()) {
            return null;
        }

        for (OutputItem item : run.getItems()) {
            if (item.getId().equals(block.getItemId())) {
                // A blank Markdown string counts as none, so no menu entry is offered for it.
                return item.getMarkdown().isBlank() ? null : item.getMarkdown();
            }
        }
        return null;
    }

    static void addCopyMarkdown(@NotNull ActionSink menu, @Nullable String markdown) {
        if (markdown == null) {
            return;
        }

        menu.add(new CopyMarkdownItem("Copy Markdown", markdown));
    }
}
