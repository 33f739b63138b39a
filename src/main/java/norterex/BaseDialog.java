package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog with an image, a heading, a message, optional content of its own and a button bar.
 */
public abstract class BaseDialog extends WindowHandle {
    private static final int TEXT_WIDTH = 420;

    /** The option of a dialog closed with OK. */
    public static final int OK = 0;

    private final Action2 okAction = Action2.create("OK", this::okPressed);
    /** Re-checks the input whenever a field reports a change. */
    protected final Listener inputListener = e -> okAction.setEnabled(isInputValid());
    private String heading;
    private String message;
    private MarkupParser messageParser;
    private LinkActions messageLinkActions;
    /** The mnemonics of the shown dialog's labelled controls, applied once its buttons are made. */
    protected Mnemonics binder;

    protected BaseDialog(int style, @NotNull String title, @NotNull ErrorReporter errorReporter) {
        this(style, title, title, errorReporter);
    }

    protected BaseDialog(int style, @NotNull String key, @NotNull String title, @NotNull ErrorReporter errorReporter) {
        super(style, key, errorReporter);
        setTitle(title);
    }

    /** A dialog under the given heading and message; its title is set apart. */
    protected BaseDialog(int style, @NotNull String key, @NotNull String heading, @Nullable String message,
                         @NotNull ErrorReporter errorReporter) {
        super(style, key, errorReporter);
        this.heading = heading;
        this.message = message;
    }

    protected final void setHeading(@Nullable String heading) {
        this.heading = heading;
    }

    protected final void setMessage(@Nullable String message) {
        this.message = message;
    }

    /** Shows the message with the parser's markup, its links acting as given; plain text otherwise. */
    public final void setMessageMarkup(@NotNull MarkupParser parser, @NotNull LinkActions linkActions) {
        messageParser = parser;
        messageLinkActions = linkActions;
    }

    @Nullable
    protected Image getImage() {
        return null;
    }

    /**
     * The dialog's text part: heading, message and the content below them. Labelled controls
     * added to the mnemonics get theirs once the dialog's buttons are made.
     *
     * @param gridSpan the columns of the dialog's grid the part spans
     */
    @NotNull
    protected Control createContent(@NotNull Composite parent, int gridSpan, @NotNull Mnemonics mnemonics) {
        final Composite texts = new Composite(parent, SWT.NONE);
        final GridLayout textsLayout = new GridLayout(1, false);
        textsLayout.marginWidth = textsLayout.marginHeight = 0;
        texts.setLayout(textsLayout);
        if (heading != null) {
            final Label headingLabel = addText(heading, texts);
            headingLabel.setFont(Cleanup.getTheme().getHeaderFont());
        }
        if (message != null && !message.isEmpty() && messageParser != null) {
            InfoLabel.createText(message, TEXT_WIDTH, texts, messageParser, messageLinkActions)
                .setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        }
        else if (message != null && !message.isEmpty()) {
            addText(message, texts);
        }
        final Control content = createContent(texts);
        if (content != null) {
            content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }
        return texts;
    }

    /** Content below the message; none by default. */
    @Nullable
    protected Control createContent(@NotNull Composite parent) {
        return null;
    }

    /** Cancel and OK by default; OK runs {@link #okPressed}, enabled while {@link #isInputValid} holds. */
    protected void createButtons(@NotNull ButtonBar bar) {
        setCancelButton(bar.addButton(new DialogAction(this, DisplayHelper.getCancelText(), Task.CANCEL), ButtonRole.CANCEL));
        bar.addButton(okAction, ButtonRole.AFFIRMATION);
        okAction.setEnabled(isInputValid());
    }

    public final void setOkButtonLabel(@NotNull String label) {
        okAction.setText(label);
    }

    /** Closes the dialog with {@link #OK}. */
    protected void okPressed() {
        handleClose(OK);
    }

    /** Whether the input allows OK; always by default. */
    protected boolean isInputValid() {
        return true;
    }

    @Override
    protected final void createContents(@NotNull Shell shell) {
        shell.setLayout(new GridLayout(1, false));

        final Composite top = new Composite(shell, SWT.NONE);
        top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        final Image image = getImage();
        final GridLayout topLayout = new GridLayout(image != null ? 2 : 1, false);
        topLayout.horizontalSpacing = 12;
        top.setLayout(topLayout);
        if (image != null) {
            final Label imageLabel = new Label(top, SWT.NONE);
            imageLabel.setImage(image);
            imageLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
        }

        binder = Mnemonics.create();
        createContent(top, 1, binder).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        final ButtonBar bar = new ButtonBar(shell);
        bar.getControl().setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
        createButtons(bar);
        binder.apply();
    }

    @NotNull
    private static Label addText(@NotNull String text, @NotNull Composite parent) {
        final Label label = new Label(parent, SWT.WRAP);
        label.setText(text);
        final GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        data.widthHint = Math.min(TEXT_WIDTH, label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
        label.setLayoutData(data);
        return label;
    }
}
