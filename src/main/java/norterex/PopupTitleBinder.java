package norterex;

import org.jetbrains.annotations.NotNull;

/** Gives a popup's list its title: the popup window's text and the list's accessible name. */
final class PopupTitleBinder {
    private final @NotNull String title;
    private final @NotNull ConversationListView list;

    PopupTitleBinder(@NotNull Object popup, @NotNull String title, @NotNull ConversationListView list) {
        this.title = title;
        this.list = list;
    }

    void bind() {
        list.getTable().getShell().setText(title);
        AccessibilityNames.setName(title, list.getTable());
    }
}
