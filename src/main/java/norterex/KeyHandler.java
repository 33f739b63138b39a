package norterex;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The links in a graph table's row text (as its RowTextProvider gives it): an http(s) URL (to open) or the id of a
 * commit shown in the table (its row, to select). Keeps each row's text until reset.
 */
final class KeyHandler implements LinkIdResolver {
    @NotNull
    private final RowTextProvider rowTextProvider;
    private final Map<CommitEntry, String> texts = new WeakHashMap<>();

    KeyHandler(@NotNull RowTextProvider rowTextProvider) {
        this.rowTextProvider = rowTextProvider;
    }

    /** Forgets the rows' texts (the table was cleared). */
    void reset() {
        texts.clear();
    }

    /**
     * How wide the row's text is when painted at x, y (within width): with styled, as the commit column lays it out
     * (a bold title is wider), else in the event's font.
     */
    int measureRow(@NotNull CommitEntry node, int x, int y, int width, boolean styled, @NotNull Event event) {
        if (node.getCommit2() == null) {
            return 0;
        }
        if (!styled || !(event.widget instanceof Control control)) {
            return event.gc.textExtent(texts.computeIfAbsent(node, rowTextProvider::getText)).x;
        }
        final StyledTextBuilder text = new StyledTextBuilder();
        rowTextProvider.appendTitle(node, text);
        final TextLayout layout = new TextLayout(event.display);
        try {
            layout.setFont(control.getFont());
            layout.setText(text.getText());
            for (StyleRange range : text.toStyleRanges(control)) {
                if (range.font == null && range.fontStyle != SWT.NORMAL) {
                    range.font = Cleanup.getTheme().getFont(false, range.fontStyle, 0);
                }
                layout.setStyle(range, range.start, range.start + range.length - 1);
            }
            return layout.getBounds().width;
        } finally {
            layout.dispose();
        }
    }

    @Nullable
    @Override
    public Object getLinkId(@Nullable Object node, int x, int y, @NotNull RepositoryContext view, @NotNull LinkContext context, int column) {
        if (!(node instanceof CommitEntry entry) || entry.getCommit2() == null) {
            return null;
        }
        final int textX = view.getSubjectX(view.getRows().indexOf(entry), column);
        if (textX < 0 || x < textX) {
            return null;
        }
        final String word;
        final TextLayout layout = view.layoutText(entry, false);
        if (layout != null) {
            // the row's text as painted (a bold title is wider than the plain one)
            try {
                final int offset = x - textX < layout.getBounds().width ? layout.getOffset(x - textX, layout.getBounds().height / 2, null) : -1;
                word = offset >= 0 ? wordAt(layout.getText(), offset) : null;
            } finally {
                layout.dispose();
            }
        } else {
            final String text = texts.computeIfAbsent(entry, rowTextProvider::getText);
            final GC gc = new GC(view.getControl());
            try {
                word = wordAt(text, x - textX, gc);
            } finally {
                gc.dispose();
            }
        }
        if (word == null) {
            return null;
        }
        if (CommitLinks.isHttpLink(word)) {
            return word;
        }
        if (CommitLinks.isCommitId(word)) {
            for (Object row : view.getRows()) {
                final CommitId id = ((CommitEntry) row).getCommitKey();
                if (id != null && id.toHexString().startsWith(word.toLowerCase()) && context.canSelect(row)) {
                    return row;
                }
            }
        }
        return null;
    }

    /** The whitespace-separated word of the text at the character index (trailing punctuation cut off), or null. */
    @Nullable
    private static String wordAt(@NotNull String text, int index) {
        if (index >= text.length() || Character.isWhitespace(text.charAt(index))) {
            return null;
        }
        int start = index;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
            start--;
        }
        int end = index;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        return trimmed(text.substring(start, end));
    }

    /** The whitespace-separated word of the text under the offset (trailing punctuation cut off), or null. */
    @Nullable
    private static String wordAt(@NotNull String text, int offset, @NotNull GC gc) {
        int start = 0;
        while (start < text.length()) {
            while (start < text.length() && Character.isWhitespace(text.charAt(start))) {
                start++;
            }
            int end = start;
            while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
                end++;
            }
            if (end > start && offset >= gc.textExtent(text.substring(0, start)).x && offset < gc.textExtent(text.substring(0, end)).x) {
                return trimmed(text.substring(start, end));
            }
            start = end;
        }
        return null;
    }

    @Nullable
    private static String trimmed(@NotNull String word) {
        while (!word.isEmpty() && ".,;:!?)]}>\"'".indexOf(word.charAt(word.length() - 1)) >= 0) {
            word = word.substring(0, word.length() - 1);
        }
        return word.isEmpty() ? null : word;
    }
}
