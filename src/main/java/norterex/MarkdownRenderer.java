/*
 * Turns markdown into either HTML or styled rich text. Line endings are normalized and the text is
 * parsed with flexmark. For rich text, reference definitions are collected into a map first.
 * renderNode then walks the tree recursively, copying a RenderState whenever a node adds
 * formatting, and tells the sink to switch bold, italic, code, strikethrough, backgrounds and font
 * size on entering and leaving that node. Links and user or issue mentions become sink links,
 * shaped by the LinkCreator and LinkRenderFilter given per call.
 */
package norterex;

import com.vladsch.flexmark.Extension;
import com.vladsch.flexmark.ast.AutoLink;
import com.vladsch.flexmark.ast.Block;
import com.vladsch.flexmark.ast.BlockQuote;
import com.vladsch.flexmark.ast.BulletList;
import com.vladsch.flexmark.ast.Code;
import com.vladsch.flexmark.ast.Document;
import com.vladsch.flexmark.ast.Emphasis;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.HardLineBreak;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.HtmlEntity;
import com.vladsch.flexmark.ast.Image;
import com.vladsch.flexmark.ast.IndentedCodeBlock;
import com.vladsch.flexmark.ast.InlineLinkNode;
import com.vladsch.flexmark.ast.ListBlock;
import com.vladsch.flexmark.ast.ListItem;
import com.vladsch.flexmark.ast.Node;
import com.vladsch.flexmark.ast.OrderedList;
import com.vladsch.flexmark.ast.RefNode;
import com.vladsch.flexmark.ast.Reference;
import com.vladsch.flexmark.ast.SoftLineBreak;
import com.vladsch.flexmark.ast.StrongEmphasis;
import com.vladsch.flexmark.ast.Text;
import com.vladsch.flexmark.ast.ThematicBreak;
import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.gfm.issues.GfmIssue;
import com.vladsch.flexmark.ext.gfm.issues.GfmIssuesExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.Strikethrough;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.gfm.users.GfmUser;
import com.vladsch.flexmark.ext.gfm.users.GfmUsersExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.options.DataHolder;
import com.vladsch.flexmark.util.options.MutableDataSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders markdown into rich text with clickable links for usernames, issues and markdown links,
 * or into HTML.
 */
public class MarkdownRenderer {

    private static final Logger LOG = LoggerFactory.getLogger("sc.markdown");
    private static final ColorKey defaultStyle = new ColorKey(ColorUtil.DEFAULT_COLOR);

    /**
     * Rich-text parsing enables strikethrough, user mentions, issue references and autolinks; the
     * last three produce nodes that renderNode writes as links.
     */
    private static final DataHolder parserOptions =
        new MutableDataSet()
        .set(Parser.EXTENSIONS, Arrays.asList(new Extension[] {
            StrikethroughExtension.create(),
            GfmUsersExtension.create(),
            GfmIssuesExtension.create(),
            AutolinkExtension.create()
        }));

    /**
     * HTML output leaves out the user and issue extensions, so mentions stay plain text there, and
     * each soft line break becomes a visible break.
     */
    private static final DataHolder rendererOptions =
        new MutableDataSet()
        .set(Parser.EXTENSIONS, List.of(
            StrikethroughExtension.create(),
            AutolinkExtension.create()
        ))
        .set(HtmlRenderer.ESCAPE_HTML, true)  // disable passing other html tags or code
        .set(HtmlRenderer.SOFT_BREAK, "<br />\n");

    @NotNull
    public static String toHtml(@NotNull String markdown) {
        return HtmlRenderer.builder(rendererOptions).build()
            .render(parseMarkdown(markdown, rendererOptions));
    }

    /** The text in Unicode normal form C, so equal-looking characters compare equal. */
    public static String normalize(@NotNull String text) {
        return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFC);
    }

    /**
     * Uses an empty reference map, so reference-style links find no target and come out as plain
     * text. Only the sink's text is returned; all styling is dropped.
     */
    public static String toPlainText(@NotNull String markdown) {
        Document document = parseMarkdown(markdown, parserOptions);
        StyledTextBuilder sink = new StyledTextBuilder();
        new MarkdownRenderer(LinkCreator.IDENTITY, defaultStyle, LinkRenderFilter.ALL, true)
            .renderNode(document, sink, new RenderState(new HashMap<>()));
        return sink.getText();
    }

    /**
     * Renders the markdown text into the given sink.
     * @param markdown the markdown text to render
     * @param sink the target to write the rich text to
     * @param linkCreator the link creator, to convert linked usernames to link URLs
     */
    public static void renderMarkdown(
        @NotNull String markdown,
        @NotNull RichTextSink sink,
        @NotNull LinkCreator linkCreator
    ) {
        // Uses the "markdown.background" colour for code and block segments, renders every link
        // and enables heading sizes.
        renderMarkdownFull(
            markdown,
            sink,
            new ColorKey("markdown.background"),
            linkCreator,
            LinkRenderFilter.ALL,
            true
        );
    }

    /**
     * Renders the markdown text into the given sink.
     * @param markdown the markdown text to render
     * @param sink the target to write the rich text to
     * @param blockStyle the style for code and block segments
     * @param linkCreator the link creator, to convert linked usernames to link URLs
     */
    public static void renderMarkdownStyled(
        @NotNull String markdown,
        @NotNull RichTextSink sink,
        @NotNull ColorKey blockStyle,
        @NotNull LinkCreator linkCreator
    ) {
        renderMarkdownFull(markdown, sink, blockStyle, linkCreator, LinkRenderFilter.ALL, true);
    }

    /**
     * Renders the markdown text into the given sink.
     * @param markdown the markdown text to render
     * @param sink the target to write the rich text to
     * @param blockStyle the style for code and block segments
     * @param linkCreator the link creator, to convert linked usernames to link URLs
     * @param linkFilter an explicit filter that sets the default behaviour if all links should be rendered
     * @param renderHeadingStyles if true, styles headers with larger font.
     */
    public static void renderMarkdownFull(
        @NotNull String markdown,
        @NotNull RichTextSink sink,
        @NotNull ColorKey blockStyle,
        @NotNull LinkCreator linkCreator,
        @NotNull LinkRenderFilter linkFilter,
        boolean renderHeadingStyles
    ) {
        // Any failure, errors included, is logged and then rethrown unchanged, so callers still
        // see it.
        try {
            Document document = parseMarkdown(markdown, parserOptions);
            // Filled before rendering starts, because a reference definition may appear after the
            // links that use it.
            Map references = new HashMap<>();
            collectReferences(document, references);
            new MarkdownRenderer(linkCreator, blockStyle, linkFilter, renderHeadingStyles)
                .renderNode(document, sink, new RenderState(references));
        } catch(Throwable t) {
            LOG.error(t.getMessage(), t);
            throw t;
        }
    }

    private final LinkCreator linkCreator;
    private final ColorKey blockStyle;
    private final LinkRenderFilter linkFilter;
    private final boolean withHeadings;

    private MarkdownRenderer(LinkCreator linkCreator, ColorKey blockStyle, LinkRenderFilter linkFilter, boolean renderHeadingStyles) {
        this.linkCreator = linkCreator;
        this.blockStyle = blockStyle;
        this.linkFilter = linkFilter;
        this.withHeadings = renderHeadingStyles;
    }

    /**
     * Styles one node and then renders its children. orig keeps the caller's state, so the final
     * applyStyleChanges restores the parent's formatting on exit.
     */
    private void renderNode(@NotNull Node node, @NotNull RichTextSink sink, @NotNull RenderState state) {

        RenderState orig = state;
        // Only nodes that change formatting get a copied state, so their counters do not leak into
        // sibling nodes. All other nodes keep their parent's state object.
        boolean preBlock = node instanceof IndentedCodeBlock || node instanceof FencedCodeBlock;
        if(preBlock) {
            state = state.copy();
            state.blockDepth++;
            state.codeDepth++;
        } else if(node instanceof Code) {
            state = state.copy();
            state.inlineCodeDepth++;
            state.codeDepth++;
        } else if(node instanceof Emphasis) {
            state = state.copy();
            state.emphasisDepth++;
        } else if(node instanceof StrongEmphasis) {
            state = state.copy();
            state.strongDepth++;
        } else if(node instanceof Heading heading) {
            state = state.copy();
            state.strongDepth++;
            state.headingLevel = heading.getLevel();
        } else if(node instanceof BlockQuote) {
            state = state.copy();
            state.blockDepth++;
            state.emphasisDepth++;
            sink.ensureNewlines(2);
        } else if(node instanceof Strikethrough) {
            state = state.copy();
            state.strikeDepth++;
        } else if(node instanceof BulletList || node instanceof OrderedList) {
            state = state.copy();
            state.orderedList = node instanceof OrderedList;
            state.listItem = new Object();
            state.listDepth++;
        } else if(node instanceof ListItem) {
            // The bullet or number indent is written before the item's content, and the sink is
            // told whether the enclosing list is ordered.
            writeIndent(sink, state, state.orderedList);
        }
        // Also runs when the state is unchanged, which re-asserts the parent's bold, italic, code
        // and strikethrough flags on the sink.
        applyStyleChanges(sink, orig, state);

        if(node instanceof Text || node instanceof HtmlEntity) {
            renderText(sink, state, node.getChars().unescape(), null);
        } else if(node instanceof GfmUser || node instanceof GfmIssue) {
            String s = node.getChars().toString();
            // The matched source text, such as "@name", is both the shown text and the input to
            // the link creator.
            renderLink(sink, state, s, linkCreator.createLink(s));

        } else if(node instanceof IndentedCodeBlock codeBlock) {
            renderText(sink, state, codeBlock.getContentChars().toString(), null);
        } else if(node instanceof SoftLineBreak || node instanceof HardLineBreak) {
            sink.ensureNewlines(1);
            // After a line break inside a list, the continuation line is indented again.
            // orderedList is set only in the list branch above, so the indent is skipped outside
            // lists.
            if(state.orderedList != null) writeIndent(sink, state, null);
        } else if(node instanceof ThematicBreak) {
            sink.ensureNewlines(1);
            sink.appendText("\u2015");
            sink.ensureNewlines(1);
        }

        // link texts are collected separately and written as a single link afterwards
        RichTextSink procSink = null;
        if(node instanceof InlineLinkNode || node instanceof RefNode || node instanceof AutoLink) {
            procSink = sink;
            sink = new StyledTextBuilder();
        }

        // needSpace puts a blank line between consecutive block children, or a single break inside
        // a tight item. lastIsListBlock puts two breaks between items of a loose list and one
        // between items of a tight list. For example, a tight list with items A and B writes A,
        // one break, B.
        boolean needSpace = false;
        boolean lastIsListBlock = false;
        for(Node child : node.getChildren()) {
            if(lastIsListBlock) {
                sink.ensureNewlines(node instanceof ListBlock listBlock && listBlock.isLoose() ? 2 : 1);
            } else if(needSpace) {
                sink.ensureNewlines(node instanceof ListItem listItem && listItem.isTight() ? 1 : 2);
                // A new block inside a list is indented, except a nested list, whose items write
                // their own indents.
                if(state.listDepth > 0 && !(child instanceof ListBlock))
                    writeIndent(sink, state, null);
            }
            renderNode(child, sink, state);
            lastIsListBlock = child instanceof ListItem;
            needSpace = child instanceof Block && !lastIsListBlock;
        }

        if(node instanceof InlineLinkNode linkNode) {
            String href = linkNode.getUrl().toString();
            // The cast holds because the sink was swapped for a StyledTextBuilder above for every
            // InlineLinkNode. Image alt text is wrapped, so alt "logo" shows as "[Image: logo]".
            String text = ((StyledTextBuilder)sink).getText();
            if(node instanceof Image) text = "[Image: " + text + "]";
            renderLink(procSink, state, text, href);
            sink = procSink;

        } else if(node instanceof AutoLink linkNode) {
            // An autolink's own text is the target, while the shown text is what its children
            // wrote.
            String href = linkNode.getText().toString();
            String text = ((StyledTextBuilder)sink).getText();
            renderLink(procSink, state, text, href);
            sink = procSink;

        } else if(node instanceof RefNode refNode) {
            String reference = refNode.getReference().toString();
            String text = refNode.isReferenceTextCombined()
                ? reference
                : refNode.getText().toString();
            // Looked up by the label as written. A label with no collected definition yields null,
            // which renderLink writes as plain text.
            String href = (String)state.references.get(reference);
            // An undefined reference is written verbatim as its source text, brackets included.
            if(!refNode.isDefined()) {
                String title = refNode.getChars().toString();
                renderText(procSink, state, title, null);
            } else {
                renderLink(procSink, state, text, href);
            }
            // Restores the real sink, so the closing style reset below reaches it and not the
            // discarded builder.
            sink = procSink;
        } else if(node instanceof BulletList || node instanceof OrderedList) {
            state.listDepth--;
        }

        applyStyleChanges(sink, state, orig);
    }

    /**
     * Compares two states and emits only the sink calls the difference needs. It is called with
     * (parent, child) on entry and (child, parent) on exit, so each opening change gets a matching
     * closing one.
     */
    private void applyStyleChanges(RichTextSink sink, RenderState orig, RenderState state) {
        if(orig.inlineCodeDepth == 0 && state.inlineCodeDepth > 0) {
            sink.setBackground(blockStyle);
            // Inline code is padded with one space on each side inside its background, so `x`
            // renders as " x ".
            sink.appendText(" ");
        }

        // These flags come from depth counters, so italic inside italic stays italic until the
        // outermost emphasis closes.
        sink.setBold(state.strongDepth != 0);
        sink.setItalic(state.emphasisDepth != 0);
        sink.setCode(state.codeDepth != 0);
        sink.setStrikeThrough(state.strikeDepth != 0);

        // Only the outermost block boundary toggles the background, and leaving it adds a blank
        // line. A code block inside a quote therefore keeps one background run.
        if(orig.blockDepth == 0 && state.blockDepth > 0) {
            sink.setLink(blockStyle);
        } else if(orig.blockDepth > 0 && state.blockDepth == 0) {
            sink.setLink((ColorKey)null);
            sink.ensureNewlines(2);
        }

        if(orig.inlineCodeDepth > 0 && state.inlineCodeDepth == 0) {
            sink.appendText(" ");
            sink.setBackground((ColorKey)null);
        }

        if(withHeadings) {
            if(orig.headingLevel == 0 && state.headingLevel > 0) {
                // 1:4, 2:2, 3 and deeper:0
                sink.setFontSizeDelta(Math.max(6 - state.headingLevel * 2, 0));
            } else if(orig.headingLevel > 0 && state.headingLevel == 0) {
                sink.setFontSizeDelta(0);
            }
        }
    }

    /**
     * A null href skips the filter and is written as plain text. After a rejected link, italic is
     * restored from the emphasis depth, so a link inside *...* stays italic.
     */
    private void renderLink(RichTextSink sink, RenderState state, String text, @Nullable String href) {
        if(href != null && !linkFilter.shouldRenderLink(href)) {
            // filtered links are shown as italic text in parentheses
            sink.setItalic(true);
            renderText(sink, state, "(" + text + ")", null);
            sink.setItalic(state.emphasisDepth != 0);
        } else {
            renderText(sink, state, text, href);
        }
    }

    /**
     * Passes the list depth and the current list's token. orderedList gives the list kind for an
     * item's first line and is null for continuation lines.
     */
    private static void writeIndent(RichTextSink sink, RenderState state, @Nullable Boolean orderedList) {
        sink.addLineFormat(orderedList, state.listDepth, Check.notNull(state.listItem));
    }

    /**
     * Inside lists, a multi-line text is split at each "\n" and every further line is indented to
     * the list depth; a link is split the same way, with every piece linked to the same target.
     * The -1 limit keeps trailing empty pieces, so "a\n" still writes its final break.
     */
    private static void renderText(RichTextSink sink, RenderState state, String text, @Nullable String href) {
        String[] paragraphs = state.listDepth > 0
            ? text.split("\n", -1)
            : new String[] { text };
        for(int i = 0; i < paragraphs.length; i++) {
            if(i > 0) {
                sink.appendText("\n");
                writeIndent(sink, state, null);
            }
            if(href != null) {
                sink.appendLink(paragraphs[i], href);
            } else {
                sink.appendText(paragraphs[i]);
            }
        }
    }

    /**
     * Calls are serialized on the class lock. CRLF and lone CR both become LF before parsing, so
     * "a\r\nb" and "a\rb" parse alike.
     */
    private static synchronized Document parseMarkdown(String
        markdown,
        DataHolder dataHolder
    ) {
        markdown = markdown.replace("\r\n", "\n").replace("\r", "\n");
        return Parser.builder(dataHolder).build().parse(markdown);
    }

    /**
     * Walks the whole tree depth-first. Labels and URLs are trimmed, a definition with a blank
     * label or URL is dropped, and a later definition with the same label replaces an earlier one.
     */
    private static void collectReferences(@NotNull Node node, @NotNull Map refs) {
        if(node instanceof Reference reference) {
            String ref = Strings.trimToNull(reference.getReference().toString());
            String href = Strings.trimToNull(reference.getUrl().toString());
            if(ref != null && href != null) refs.put(ref, href);
        }
        for(Node child : node.getChildren()) collectReferences(child, refs);
    }

}
