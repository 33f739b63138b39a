package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The text editor of EditorPanel: a captioned multi-line field of a preferred size whose change listeners are told of each
 * edit once {@link #setup} ran; the caption is its side control and takes a mnemonic of the dialog's.
 */
final class MarkdownEditor implements CheckedEditor {
    private final Label caption;
    private final Composite editor;
    private final Text text;
    private final List<Consumer<Event>> changeListeners = new ArrayList<>();

    MarkdownEditor(@NotNull String caption, boolean wrap, int width, int height, @NotNull Composite parent) {
        this.caption = new Label(parent, SWT.NONE);
        this.caption.setText(caption);
        editor = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = layout.marginHeight = 0;
        editor.setLayout(layout);
        text = new Text(editor, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | (wrap ? SWT.WRAP : SWT.H_SCROLL));
        final GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = width;
        data.heightHint = height;
        text.setLayoutData(data);
    }

    /** Starts telling the change listeners of edits. */
    void setup() {
        text.addListener(SWT.Modify, event -> changeListeners.forEach(listener -> listener.accept(event)));
    }

    void addChangeListener(@NotNull Consumer<Event> listener) {
        changeListeners.add(listener);
    }

    @NotNull
    String getText() {
        return text.getText();
    }

    /** The text, or null while it is empty. */
    @Nullable
    String getValue() {
        return text.getText().isEmpty() ? null : text.getText();
    }

    void setValue(@Nullable String value) {
        text.setText(value != null ? value : "");
    }

    /** The caption takes a mnemonic of the dialog's. */
    void applySettings(@NotNull Mnemonics mnemonics) {
        mnemonics.add(caption);
    }

    @NotNull
    Control getEditorControl() {
        return editor;
    }

    @NotNull
    Control getSideControl() {
        return caption;
    }

    @NotNull
    Text getTextControl() {
        return text;
    }

    void setFocus() {
        text.setFocus();
    }
}
