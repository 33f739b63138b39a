/*
 * Gives the fixed English titles of five main-window menus, each from its own static method.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The titles of the main window's menus. */
final class MenuTitles {
    private MenuTitles() {
    }

    @NotNull
    static String main() {
        return "Repository";
    }

    @NotNull
    static String view() {
        return "View";
    }

    @NotNull
    static String tools() {
        return "Tools";
    }

    @NotNull
    static String window() {
        return "Window";
    }

    @NotNull
    static String branch() {
        return "Branch";
    }
}
