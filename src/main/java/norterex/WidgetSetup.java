package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Slider;
import org.jetbrains.annotations.NotNull;

/** Creates the plain widgets the panels are built of. */
public final class WidgetSetup {
    private WidgetSetup() {
    }

    /** A composite its content fills; a builder that lays out more children sets its own layout. */
    @NotNull
    public static Composite createComposite(@NotNull Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new FillLayout());
        return composite;
    }

    /** A link showing the markup text (its {@code <a>} part clickable); the listener hears the clicks. */
    @NotNull
    public static org.eclipse.swt.widgets.Link createLink(@NotNull String text, @NotNull org.eclipse.swt.widgets.Listener listener, @NotNull Composite parent) {
        final org.eclipse.swt.widgets.Link link = new org.eclipse.swt.widgets.Link(parent, SWT.NONE);
        link.setText(text);
        link.addListener(SWT.Selection, listener);
        return link;
    }

    @NotNull
    public static Label createLabel(@NotNull Composite parent) {
        return new Label(parent, SWT.NONE);
    }

    @NotNull
    public static Label createLabel(@NotNull String text, @NotNull Composite parent) {
        final Label label = createLabel(parent);
        label.setText(text);
        return label;
    }

    @NotNull
    public static Button createButton(boolean toggle, @NotNull Composite parent) {
        return new Button(parent, toggle ? SWT.TOGGLE : SWT.PUSH);
    }

    @NotNull
    public static Slider createSlider(@NotNull Composite parent) {
        return new Slider(parent, SWT.VERTICAL);
    }

    /** Gives a text editor the theme's font: the monospaced one for code, else the normal one. */
    public static void configure(@NotNull StyledText text, boolean code) {
        text.setFont(code ? Cleanup.getTheme().getTextFont() : Cleanup.getTheme().getFont());
    }

    @NotNull
    public static StyledText styledText(@NotNull Composite parent, int style) {
        return new StyledText(parent, style);
    }
}
