package norterex;

import org.eclipse.swt.graphics.Rectangle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tab of a {@link TabFolder2}: its text, the object it stands for and an optional badge. */
public final class TabItem {
    private final TabFolder2 folder;
    private final Object data;
    private String text;
    private Brush badge;
    private String badgeText;
    Rectangle bounds = new Rectangle(0, 0, 0, 0);

    TabItem(@NotNull TabFolder2 folder, @NotNull String text, @Nullable Object data) {
        this.folder = folder;
        this.text = text;
        this.data = data;
    }

    @Nullable
    public Object getData() {
        return data;
    }

    @NotNull
    public String getText() {
        return text;
    }

    public void setText(@NotNull String text) {
        this.text = text;
        folder.layoutTabs();
    }

    @Nullable
    public Brush getBadge() {
        return badge;
    }

    /** Shows a small image after the text; the description is read out for it. */
    public void setBadge(@Nullable Brush badge, @Nullable String description) {
        this.badge = badge;
        this.badgeText = description;
        folder.layoutTabs();
    }

    @Nullable
    public String getBadgeText() {
        return badgeText;
    }

    @NotNull
    public Rectangle getBounds() {
        return new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    public void close() {
        folder.remove(this);
    }
}
