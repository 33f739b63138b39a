package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A question or warning dialog whose subclass makes its area below the heading and message and its own buttons, each
 * of which finishes the dialog with a result; the result handlers get it once the dialog is closed (Cancel: -1).
 */
public abstract class DialogKind extends BaseDialog {
    protected static final int QUESTION = SWT.ICON_QUESTION;
    protected static final int WARNING = SWT.ICON_WARNING;

    private final int kind;
    private final List<ResultHandler> handlers = new ArrayList<>();

    protected DialogKind(int kind, @NotNull String key, @NotNull String title, @NotNull String heading, @Nullable String message,
                         @NotNull ErrorReporter errorReporter) {
        super(SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL, key, heading, message, errorReporter);
        setTitle(title);
        this.kind = kind;
    }

    /** The buttons; returns the default one (or null). */
    @Nullable
    protected abstract Button createButtons(@NotNull ButtonBar bar, @NotNull Mnemonics settings);

    /** The heading and the message; a subclass puts more below them. */
    @NotNull
    protected Control createDialogArea(@NotNull Composite composite, int gridSpan, @NotNull Mnemonics settings) {
        return super.createContent(composite, gridSpan, settings);
    }

    @NotNull
    @Override
    protected final Control createContent(@NotNull Composite parent, int gridSpan, @NotNull Mnemonics mnemonics) {
        return createDialogArea(parent, gridSpan, mnemonics);
    }

    @Override
    protected final void createButtons(@NotNull ButtonBar bar) {
        final Button defaultButton = createButtons(bar, binder);
        if (defaultButton != null) {
            defaultButton.getShell().setDefaultButton(defaultButton);
        }
    }

    /** Adds the action's button in the role; its label gets a mnemonic when {@code settings} is given. */
    @NotNull
    protected final Button addButton(@NotNull Action2 action, @NotNull ButtonRole role, @NotNull ButtonBar bar, @Nullable Mnemonics settings) {
        final Button button = bar.addButton(action, role);
        if (role == ButtonRole.CANCEL) {
            setCancelButton(button);
        }
        if (settings != null) {
            settings.add(button);
        }
        return button;
    }

    /** Closes the dialog with the result. */
    public final void finish(int result) {
        handleClose(result);
    }

    public final void addResultHandler(@NotNull ResultHandler handler) {
        handlers.add(handler);
    }

    @Override
    protected void onDialogClosed(int option) {
        super.onDialogClosed(option);
        for (ResultHandler handler : List.copyOf(handlers)) {
            handler.handle(option);
        }
    }

    @Nullable
    @Override
    protected Image getImage() {
        return Display.getDefault().getSystemImage(kind);
    }
}
