package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The submenu of recently opened repositories: a placeholder, named as the id, that the window fills with its
 * repositories each time the submenu shows.
 */
final class RecentRepositoriesMenu {
    static final String TITLE = "Recent Repositories";

    private RecentRepositoriesMenu() {
    }

    static void add(@NotNull Event2 id, @NotNull Menu2 menu, @NotNull MenuFactory factory, @NotNull MenuContext context) {
        factory.register(id, TITLE);
        final Menu2 submenu = new Menu2(TITLE);
        submenu.addPlaceholder(id.getActionId());
        menu.add(submenu);
    }
}
