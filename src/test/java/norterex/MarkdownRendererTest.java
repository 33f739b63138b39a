/*
 * Checks MarkdownRenderer's output into a StyledTextBuilder. The tests cover the text left after
 * markup is stripped, the style ranges once applied to an SWT StyledText, the link data on those
 * ranges, and a LinkClickHandler that opens a link only when a click lands on one. Each test makes
 * a shell on the default display and disposes the display afterwards.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MarkdownRendererTest {
    private Display display;
    private Shell shell;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        shell = new Shell(display);
    }

    @AfterEach
    void stopUi() {
        display.dispose();
    }

    @Test
    void linksEmphasisAndMentionsBecomeStyledRunsWhoseLinksOpenOnClick() {
        final StyledTextBuilder builder = new StyledTextBuilder();
        // The mention resolver is given the name with its "@"; substring(1) drops it, and the
        // returned URL becomes the range's data.
        MarkdownRenderer.renderMarkdown("Ask *again* about [the docs](https://example.org/docs) with @alice.", builder,
                                        name -> "https://example.org/users/" + name.substring(1));
        // Markup is removed while the "@" of a mention stays in the text.
        assertEquals("Ask again about the docs with @alice.", builder.getText());

        final StyledText text = new StyledText(shell, SWT.NONE);
        text.setSize(600, 100);
        builder.applyTo(text);
        assertTrue((text.getStyleRangeAtOffset(builder.getText().indexOf("again")).fontStyle & SWT.ITALIC) != 0);
        final StyleRange mention = text.getStyleRangeAtOffset(builder.getText().indexOf("alice"));
        assertEquals("https://example.org/users/alice", mention.data);

        final StyledTextBuilder marks = new StyledTextBuilder();
        marks.appendStrikeThrough("gone");
        marks.appendHighlight("kept");
        final StyledText marked = new StyledText(shell, SWT.NONE);
        marks.applyTo(marked);
        // Offset 0 lies in "gone" and is struck out; offset 4 is the start of "kept", which is
        // not.
        assertTrue(marked.getStyleRangeAtOffset(0).strikeout);
        assertFalse(marked.getStyleRangeAtOffset(4).strikeout);

        final List<String> opened = new ArrayList<>();
        LinkClickHandler.create(text, new LinkActions() {
            @Override
            public void open(@NotNull String href, Object data) {
                opened.add(href + " " + data);
            }

            @Override
            public String getTooltip(@NotNull String href) {
                return null;
            }

            @Override
            public void populateMenu(@NotNull String href, Object data, @NotNull ActionSink menu, @NotNull Control parent) {
            }
        });
        // Clicking "docs" opens the link with its href and the link text as data. Clicking "Ask",
        // which is plain text, opens nothing, so exactly one entry is recorded.
        click(text, builder.getText().indexOf("docs"));
        click(text, builder.getText().indexOf("Ask"));
        assertEquals(List.of("https://example.org/docs the docs"), opened);
    }

    @Test
    void headingsCodeAndListsAreFormattedAsBlocks() {
        final StyledTextBuilder builder = new StyledTextBuilder();
        MarkdownRenderer.renderMarkdown("# Title\n\nRun `make`:\n\n- one\n- two\n", builder, LinkCreator.IDENTITY);
        // The code span shows as "make" with a space on each side, list markers are dropped, and
        // the two list items are recorded as bullets.
        assertEquals("Title\n\nRun  make :\n\none\ntwo", builder.getText());
        assertEquals(2, builder.getBullets().size());
        // In plain text an image becomes "[Image: logo]", taken from its alt text.
        assertEquals("plain [Image: logo] text", MarkdownRenderer.toPlainText("plain ![logo](x.png) text"));
    }

    private void click(@NotNull StyledText text, int offset) {
        // Uses offset+1 and y+2 so the point falls inside the character and below the line's top
        // edge rather than on its boundary. Only MouseUp is sent, and the test expects that alone
        // to open the link.
        final Point location = text.getLocationAtOffset(offset + 1);
        final Event event = new Event();
        event.button = 1;
        event.x = location.x;
        event.y = location.y + 2;
        text.notifyListeners(SWT.MouseUp, event);
    }
}
