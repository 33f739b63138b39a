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

    private int priority;

    /** Of the notices waiting for a window, those of higher priority show first. */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    int getPriority() {
        return priority;
    }

    /** A notice that offers actions writes its text and adds its actions here; the plain notice shows its message and offers none. */
    public void populateOptions(@NotNull DataWriter dataWriter, @NotNull ActionList actionList) {
    }

    /** One of the actions populateOptions offered was chosen (its id). */
    public void onAction(@NotNull String action) {
    }

    /** The notice was closed without one of its actions. */
    public void onDismiss() {
    }

    private boolean active = true;

    /** An inactive notice is not shown any more: one still waiting for a window is dropped. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** The id of an action a notice offers, distinct from the ids of other kinds. */
    @NotNull
    public static String actionKey(@NotNull String name) {
        return "notification.action." + name;
    }

    /** Shows the notice with its actions as buttons (and Close); false if it offers none. */
    private boolean showOptions(@NotNull ErrorReporter owner) {
        final StringBuilder text = new StringBuilder();
        final ActionList actions = new ActionList();
        populateOptions(DataWriter.plain(text), actions);
        final java.util.List<String> labels = new java.util.ArrayList<>(actions.getLabels());
        if (labels.isEmpty()) {
            return false;
        }
        final int count = labels.size();
        labels.add(DisplayHelper.getCloseText());
        DialogFactory.createQuestion(typeId, ProductInfo.getAppName(), title != null ? title : message, text.isEmpty() ? null : text.toString(),
                                     labels, 0, owner).onResult(index -> {
            if (index >= 0 && index < count) {
                onAction(actions.getId(index));
            } else {
                onDismiss();
            }
        });
        return true;
    }

    /** Shows the notice over the owner's window. */
    void showIn(@NotNull ErrorReporter owner) {
        if (!active) {
            return;
        }
        if (showOptions(owner)) {
            return;
        }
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
