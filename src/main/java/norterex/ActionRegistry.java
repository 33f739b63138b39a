/*
 * Keeps one entry per action id in a LinkedHashMap, so getEntries lists the ids in the order they
 * were first registered. Also keeps named toolbar groups that are made on demand. register makes
 * an id's entry once and later only replaces its label. find returns null for an id never
 * registered, which ActionBar reads as "use the action's own text". The entry setters return the
 * entry, so calls can be chained.
 */
package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The registered action ids with their labels, shortcuts, categories and toolbar looks. */
public final class ActionRegistry implements MenuFactory {
    private final Map<Event2, Entry> entries = new LinkedHashMap<>();
    private final Map<String, NotificationIcon> groups = new LinkedHashMap<>();

    @NotNull
    @Override
    public Entry register(@NotNull Event2 id, @NotNull String label) {
        // Registering an id again reuses its entry. For example, registering X as "Open" and then
        // as "Open File" leaves one entry labelled "Open File" that keeps its earlier shortcuts,
        // category and toolbar look.
        final Entry entry = entries.computeIfAbsent(id, Entry::new);
        entry.label = label;
        return entry;
    }

    @Nullable
    @Override
    public Entry find(@NotNull Event2 id) {
        return entries.get(id);
    }

    /** The registered actions, in the order they were registered. */
    @NotNull
    public java.util.List<Entry> getEntries() {
        // The list is a snapshot, so ids registered later do not appear in a list already handed
        // out.
        return java.util.List.copyOf(entries.values());
    }

    /** The group of actions of that name a toolbar shows (made empty on first use). */
    @NotNull
    public NotificationIcon getGroup(@NotNull String name) {
        // The same name always yields the same group instance, so actions added to it build up
        // across calls.
        return groups.computeIfAbsent(name, n -> new NotificationIcon());
    }

    public static final class Entry {
        private final Event2 id;
        private String label;
        private KeyStroke[] shortcuts = new KeyStroke[0];
        private String category;
        private Image toolbarImage;
        private String toolbarLabel;
        private String description;

        Entry(@NotNull Event2 id) {
            this.id = id;
            // The label starts as the id's action id until register overwrites it.
            this.label = id.getActionId();
        }

        @NotNull
        public Event2 getId() {
            return id;
        }

        @NotNull
        public String getLabel() {
            return label;
        }

        /** The first shortcut, the one menus show. */
        @Nullable
        public KeyStroke getShortcut() {
            // An empty array means the action has no shortcut, and the result is then null.
            return shortcuts.length > 0 ? shortcuts[0] : null;
        }

        @NotNull
        public Entry setShortcut(int modifiers, int key) {
            // This replaces all earlier shortcuts, including a second one set by setShortcuts.
            shortcuts = new KeyStroke[]{KeyStroke.of(modifiers, key)};
            return this;
        }

        /** Leaves the action without a shortcut. */
        public void clearShortcut() {
            shortcuts = new KeyStroke[0];
        }

        @NotNull
        public Entry setShortcuts(int modifiers1, int key1, int modifiers2, int key2) {
            // The first pair becomes the shortcut that getShortcut returns and menus show, and the
            // second is kept only in the array.
            shortcuts = new KeyStroke[]{KeyStroke.of(modifiers1, key1), KeyStroke.of(modifiers2, key2)};
            return this;
        }

        @Nullable
        public String getCategory() {
            return category;
        }

        @NotNull
        public Entry setCategory(@Nullable String category) {
            this.category = category;
            return this;
        }

        @NotNull
        public Entry setToolbarButton(@Nullable Image image, @NotNull String label, @Nullable String description) {
            // The image and description may be null. ActionBar sets an image only when one is
            // present, so a null image gives a text-only button.
            this.toolbarImage = image;
            this.toolbarLabel = label;
            this.description = description;
            return this;
        }

        @Nullable
        public Image getToolbarImage() {
            return toolbarImage;
        }

        @NotNull
        public String getToolbarLabel() {
            // Without its own toolbar label, the button falls back to the menu label.
            return toolbarLabel != null ? toolbarLabel : label;
        }

        @Nullable
        public String getDescription() {
            return description;
        }
    }
}
