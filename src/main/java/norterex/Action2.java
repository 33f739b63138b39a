package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An action shown as a menu item or button: text, tool tip, image, key stroke, enabled and
 * checked state, and the action id it handles. Subclasses do their work in {@link #execute()} and
 * may derive the enabled state from their own state by overriding {@link #isEnabled()};
 * {@link #refresh()} tells the menu items and buttons to show it again.
 */
public abstract class Action2 {
    private final List<EnabledListener> listeners = new ArrayList<>();
    private String text;
    private String toolTip;
    private Image image;
    private KeyStroke keyStroke;
    private Event2 id;
    private boolean enabled = true;
    private boolean checked;
    private boolean checkable;
    private boolean radio;
    private boolean visible = true;
    private Priority priority;

    protected Action2() {
    }

    protected Action2(@Nullable String text) {
        this.text = text;
    }

    @NotNull
    public static Action2 create(@NotNull String text, @NotNull Runnable runnable) {
        return new Action2(text) {
            @Override
            protected void execute() {
                runnable.run();
            }
        };
    }

    protected abstract void execute();

    /** Runs the action if it is enabled. */
    public final void run() {
        if (isEnabled()) {
            execute();
        }
    }

    protected boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        fire("Enabled");
    }

    /** Tells the menu items and buttons showing this action to read its state again. */
    public final void refresh() {
        fire("Enabled");
    }

    @Nullable
    public final String getText() {
        return text;
    }

    public final void setText(@Nullable String text) {
        this.text = text;
        fire("Text");
    }

    @Nullable
    public final String getToolTipText() {
        return toolTip;
    }

    public final void setToolTip(@Nullable String toolTip) {
        this.toolTip = toolTip;
        fire("ToolTip");
    }

    @Nullable
    public final Image getImage() {
        return image;
    }

    public final void setImage(@Nullable Image image) {
        this.image = image;
        fire("Image");
    }

    @Nullable
    public final KeyStroke getKeyStroke() {
        return keyStroke;
    }

    public final void setKeyStroke(@Nullable KeyStroke keyStroke) {
        this.keyStroke = keyStroke;
    }

    /** The action id this action handles. */
    @Nullable
    public final Event2 getId() {
        return id;
    }

    public final void bindTo(@NotNull Event2 id) {
        this.id = id;
    }

    public boolean isChecked() {
        return checked;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
        fire("Checked");
    }

    public final boolean isCheckable() {
        return checkable || radio;
    }

    public final void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    /** With {@link CheckMode#off} the action is no check or radio item (setCheckable/setRadio make it one again). */
    public final void setCheckMode(@NotNull CheckMode mode) {
        if (mode == CheckMode.off) {
            checkable = false;
            radio = false;
        }
    }

    public final boolean isRadio() {
        return radio;
    }

    public final void setRadio(boolean radio) {
        this.radio = radio;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        final boolean changed = this.visible != visible;
        this.visible = visible;
        if (changed) {
            onVisibilityChanged();
        }
    }

    /** Called when the action is shown or hidden; tells the items showing it. */
    protected void onVisibilityChanged() {
        fire("visible");
    }

    /** Whether the action has something to offer (a drop-down: its items); {@link #updateEnabled} enables it by it. */
    protected boolean hasContent() {
        return true;
    }

    protected final void updateEnabled() {
        setEnabled(hasContent());
    }

    /** The host's listener, run when the action changed (a drop-down host shows its items again). */
    public void setChangeListener(@NotNull Runnable listener) {
        addListener(property -> listener.run());
    }

    protected final void firePropertyChanged(@NotNull String property) {
        fire(property);
    }

    protected final void fireChanged() {
        fire("Enabled");
    }

    /** How prominently the action is offered; {@link Priority#off}: a debug action, reached only through its id. */
    public final void setPriority(@NotNull Priority priority) {
        this.priority = priority;
    }

    public final void addListener(@NotNull EnabledListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(@NotNull EnabledListener listener) {
        listeners.remove(listener);
    }

    /** Closes transient UI the action has open, such as a popup; none by default. */
    public void release() {
    }

    public void dispose() {
        listeners.clear();
    }

    private void fire(@NotNull String property) {
        for (EnabledListener listener : List.copyOf(listeners)) {
            listener.propertyChanged(property);
        }
    }
}
