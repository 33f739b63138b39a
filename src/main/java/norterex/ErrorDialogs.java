/*
 * The three public variants differ only in the SWT icon they pass to show. A failure is logged and
 * then shown with its message as the details. show moves the call onto the UI thread, and it logs
 * instead when the owner cannot show dialogs. Otherwise it builds a MessageDialog. The dialog
 * shows the details under the heading, or holds them back behind a Further Information button that
 * adds them as read-only text on the first press.
 */
package norterex;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Message dialogs: an error, a warning or an information with a message and its details. They
 * open on the UI thread over the owner's window; an owner that shows no dialogs gets them logged.
 */
public final class ErrorDialogs {
    /**
     * Receives logged failures and the dialogs that could not be shown.
     */
    private static final Logger log = LoggerFactory.getLogger("q.dialogs");

    private ErrorDialogs() {
    }

    /**
     * @param applicationModal whether the dialog blocks all windows rather than its owner only
     */
    public static void showError(@NotNull String id, @NotNull String title, @NotNull String message, @Nullable String details,
                                 boolean applicationModal, @NotNull ErrorReporter owner, @NotNull DialogOption... options) {
        show(SWT.ICON_ERROR, id, title, message, details, applicationModal, owner, options);
    }

    public static void showWarning(@NotNull String id, @NotNull String title, @NotNull String message, @Nullable String details,
                                   boolean applicationModal, @NotNull ErrorReporter owner, @NotNull DialogOption... options) {
        show(SWT.ICON_WARNING, id, title, message, details, applicationModal, owner, options);
    }

    public static void showMessage(@NotNull String id, @NotNull String title, @NotNull String message, @Nullable String details,
                                   boolean applicationModal, @NotNull ErrorReporter owner, @NotNull DialogOption... options) {
        show(SWT.ICON_INFORMATION, id, title, message, details, applicationModal, owner, options);
    }

    /** Shows a failure; its message is the details. */
    public static void showError(@NotNull Throwable failure, boolean applicationModal, @NotNull ErrorReporter owner) {
        // The stack trace is logged first, so it is kept even when the owner shows no dialog.
        log.error(failure.getMessage(), failure);
        // String.valueOf turns a null message into the text "null", so the details are never null
        // here.
        showError("sgError", "Error", "The operation failed.", String.valueOf(failure.getMessage()), applicationModal, owner);
    }

    private static void show(int icon, @NotNull String id, @NotNull String title, @NotNull String message, @Nullable String details,
                             boolean applicationModal, @NotNull ErrorReporter owner, @NotNull DialogOption[] options) {
        if (!Cleanup.isSwtThread()) {
            // Off the UI thread the same call is queued and the caller returns at once without
            // waiting for the dialog.
            Cleanup.asyncExec(() -> show(icon, id, title, message, details, applicationModal, owner, options));
            return;
        }
        if (!owner.canShowDialogs()) {
            log.warn(title + ": " + message + (details != null ? "\n" + details : ""));
            return;
        }
        // Only this option is read; any other option passed has no effect.
        final boolean detailsOnRequest = Arrays.asList(options).contains(DialogOption.dialogFutherInformation);
        new MessageDialog(icon, id, title, message, details, detailsOnRequest, applicationModal, owner).show();
    }

    private static final class MessageDialog extends BaseDialog {
        private static final int DETAILS = 1;

        private final int icon;
        private final String details;
        /**
         * Not final: it is cleared once the details are shown, so a second press adds no second
         * text.
         */
        private boolean detailsOnRequest;
        private Composite contentParent;

        MessageDialog(int icon, @NotNull String id, @NotNull String title, @NotNull String message, @Nullable String details,
                      boolean detailsOnRequest, boolean applicationModal, @NotNull ErrorReporter owner) {
            super(SWT.DIALOG_TRIM | SWT.RESIZE | (applicationModal ? SWT.APPLICATION_MODAL : SWT.PRIMARY_MODAL), id, title, owner);
            this.icon = icon;
            this.details = details;
            // Without details there is nothing to withhold, so no button is offered.
            this.detailsOnRequest = detailsOnRequest && details != null;
            setHeading(message);
            if (!this.detailsOnRequest) {
                // The details, possibly null, become the message text shown under the heading.
                setMessage(details);
            }
        }

        @Override
        protected Image getImage() {
            return Display.getDefault().getSystemImage(icon);
        }

        @Nullable
        @Override
        protected Control createContent(@NotNull Composite parent) {
            // No content is made up front; the parent is kept so handleClose can add the details
            // text into it later.
            contentParent = parent;
            return null;
        }

        @Override
        protected void createButtons(@NotNull ButtonBar bar) {
            if (detailsOnRequest) {
                // The button exists only while the details are withheld.
                bar.addButton(new DialogAction(this, "Further Information", DETAILS), ButtonRole.CANCEL);
            }
            setCancelButton(bar.addButton(new DialogAction(this, DisplayHelper.getCloseText(), Task.CANCEL), ButtonRole.AFFIRMATION));
        }

        @Override
        protected void handleClose(int option) {
            // This option never closes the dialog: it returns before super.handleClose, after
            // adding the details on the first press.
            if (option == DETAILS) {
                if (detailsOnRequest) {
                    detailsOnRequest = false;
                    final Text text = new Text(contentParent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER);
                    text.setText(details);
                    text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
                    // Repacking resizes the window to fit the added text.
                    contentParent.getShell().pack();
                }
                return;
            }
            // Every other option closes the dialog the base class's way.
            super.handleClose(option);
        }
    }
}
