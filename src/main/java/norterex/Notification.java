package norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A notice to the user: a title, a message and how urgent it is, shown through the application's notifier. */
public class Notification {
    @NotNull
    private final String typeId;
    @Nullable
    private final String title;
    @NotNull
    private final String message;
    @NotNull
    private final Severity severity;
    @NotNull
    private final Notifier notifier;

    /**
     * @param typeId the kind of notice, which also names its dialog
     * @param key    names this notice among others of its kind
     * @param icon   an image other than the severity's; none when null
     */
    public Notification(@NotNull String typeId, @NotNull String key, @Nullable String title, @NotNull String message,
                        @NotNull Severity severity, @Nullable Image icon, boolean closeable, @NotNull Notifier notifier) {
        this.typeId = typeId;
        this.title = title;
        this.message = message;
        this.severity = severity;
        this.notifier = notifier;
    }

    public void show() {
        notifier.show(this);
    }

    /** Shows the notice over the owner's window. */
    void showIn(@NotNull ErrorReporter owner) {
        final String heading = title != null ? title : ProductInfo.getAppName();
        if (severity == Severity.WARNING) {
            ErrorDialogs.showWarning(typeId, heading, message, null, false, owner);
        } else {
            ErrorDialogs.showMessage(typeId, heading, message, null, false, owner);
        }
    }

    @Override
    public String toString() {
        return (title != null ? title + ": " : "") + message;
    }
}
