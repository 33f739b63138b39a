package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/** A labelled multi-line text field of a fixed size, such as the preview of a link as it will be copied. */
public final class LinkPreview implements CheckedEditor {
    private final Label caption;
    private final Composite preview;
    private final Text text;

    /**
     * @param wrap whether a long link wraps at the field's width rather than scrolling sideways
     */
    public LinkPreview(@NotNull String caption, boolean wrap, int width, int height, @NotNull Composite parent) {
        this.caption = new Label(parent, SWT.NONE);
        this.caption.setText(caption);
        preview = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = layout.marginHeight = 0;
        preview.setLayout(layout);
        text = new Text(preview, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | (wrap ? SWT.WRAP : SWT.H_SCROLL));
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = width;
        data.heightHint = height;
        text.setLayoutData(data);
    }

    /** A field that is editable or read-only as given (the Ask AI dialog's prompt). */
    public LinkPreview(@NotNull String caption, boolean wrap, int width, int height, boolean editable, @NotNull Composite parent) {
        this(caption, wrap, width, height, parent);
        text.setEditable(editable);
    }

    @NotNull
    public String getValue() {
        return text.getText();
    }

    /** The text, or null if it is only white space. */
    @org.jetbrains.annotations.Nullable
    public String getNonEmptyValue() {
        return text.getText().isBlank() ? null : text.getText();
    }

    public void setText(@NotNull String link) {
        text.setText(link);
    }

    public void setEditable(boolean editable) {
        text.setEditable(editable);
    }

    /** The caption takes a mnemonic of the dialog's. */
    public void bindTo(@NotNull Mnemonics mnemonics) {
        mnemonics.add(caption);
    }

    @NotNull
    public Control getPreviewControl() {
        return preview;
    }

    @NotNull
    public Control getCaptionControl() {
        return caption;
    }

    @NotNull
    public Text getTextControl() {
        return text;
    }
}
