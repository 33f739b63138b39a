package norterex;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog with an image beside its heading and message, whose subclass adds its buttons (addButtons) and may group them
 * with check boxes (buttonGroup); configureShell runs once the shell's content and buttons are made.
 */
public abstract class Dialog extends BaseDialog {
    @Nullable
    private final Image image;
    protected final ButtonGroup buttonGroup = new ButtonGroup();

    protected Dialog(int style, @NotNull String key, @NotNull String heading, @Nullable String message, @Nullable Image image,
                     @NotNull ErrorReporter errorReporter) {
        super(style, key, heading, message, errorReporter);
        this.image = image;
    }

    protected abstract void addButtons(@NotNull ButtonBar bar);

    protected final void setWindowTitle(@NotNull String title) {
        setTitle(title);
    }

    protected final void setDefaultButton(@NotNull Button button) {
        button.getShell().setDefaultButton(button);
    }

    /** Settings of the made shell; its title is set already. */
    protected void configureShell(@NotNull Shell shell) {
        shell.layout(true, true);
    }

    @Nullable
    @Override
    protected Image getImage() {
        return image;
    }

    @Override
    protected final void createButtons(@NotNull ButtonBar bar) {
        addButtons(bar);
        configureShell(getShell());
    }
}
