/*
 * Builds read-only, wrapped text controls from light markup. Every overload ends in createText,
 * which parses the text, renders it into a styled-text builder, applies the result to a StyledText
 * and attaches link handling. The public overloads differ only in setting a font or a foreground
 * colour, in using the default link actions, or in placing the text beside an icon in a two-column
 * composite.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A read-only explanatory text with the light markup of {@link MarkupParser} ({@code *bold*},
 * {@code [url text]} links), wrapped at a given width.
 */
public final class InfoLabel {
    private InfoLabel() {
    }

    @NotNull
    public static Control create(@NotNull String text, @NotNull Font font, int width, @NotNull Composite parent) {
        return create(text, font, width, parent, LinkActions.DEFAULT);
    }

    @NotNull
    public static Control create(@NotNull String text, @NotNull Font font, int width, @NotNull Composite parent,
                                 @NotNull LinkActions linkActions) {
        final StyledText label = createText(text, width, parent, linkActions);
        label.setFont(font);
        return label;
    }

    @NotNull
    public static Control create(@NotNull String text, @NotNull Color color, int width, @NotNull Composite parent) {
        return create(text, color, width, parent, LinkActions.DEFAULT);
    }

    @NotNull
    public static Control create(@NotNull String text, @NotNull Color color, int width, @NotNull Composite parent,
                                 @NotNull LinkActions linkActions) {
        final StyledText label = createText(text, width, parent, linkActions);
        label.setForeground(color);
        return label;
    }

    /** The text after an icon, wrapping within the width the layout gives it. */
    @NotNull
    public static Control create(@NotNull String text, @Nullable Image icon, @NotNull Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = layout.marginHeight = 0;
        composite.setLayout(layout);
        final Label iconLabel = new Label(composite, SWT.NONE);
        iconLabel.setImage(icon);
        iconLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        // The text is given SWT.DEFAULT as its width, so a missing hint stays the default size,
        // and the text grabs the rest of the row to wrap in.
        createText(text, SWT.DEFAULT, composite, LinkActions.DEFAULT)
            .setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        return composite;
    }

    @NotNull
    private static StyledText createText(@NotNull String text, int width, @NotNull Composite parent,
                                         @NotNull LinkActions linkActions) {
        return createText(text, width, parent, new MarkupParser(), linkActions);
    }

    /** The text parsed by the parser, wrapped at the width when the layout gives none. */
    @NotNull
    static StyledText createText(@NotNull String text, int width, @NotNull Composite parent,
                                 @NotNull MarkupParser parser, @NotNull LinkActions linkActions) {
        // The given width replaces a missing or zero width hint; for example, width 400 with hint
        // SWT.DEFAULT measures the text wrapped at 400 pixels, and any other hint is used as
        // given.
        final StyledText label = new StyledText(parent, SWT.READ_ONLY | SWT.WRAP | SWT.MULTI) {
            @Override
            public Point computeSize(int wHint, int hHint, boolean changed) {
                // no width to wrap in (a column a wider neighbour has taken): one line, not a character a line
                return super.computeSize(wHint == SWT.DEFAULT || wHint == 0 ? width : wHint, hHint, changed);
            }
        };
        label.setEditable(false);
        // With no caret and no editing, the text shows no cursor and cannot be changed, and the
        // parent's background makes it look like a plain label.
        label.setCaret(null);
        label.setBackground(parent.getBackground());
        final StyledTextBuilder builder = new StyledTextBuilder();
        final ParsedDocument parsed = parser.parse(text);
        // The parsed document is rendered into the builder through a sink over its plain text;
        // only then is the builder applied to the label, and link clicks are handled with the
        // given actions.
        parsed.render(new SubstringSink(builder, parsed.getText()));
        builder.applyTo(label);
        LinkClickHandler.create(label, linkActions);
        return label;
    }
}
