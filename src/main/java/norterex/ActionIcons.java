/*
 * Fixed English texts for the compare window's actions. Menu labels cover taking a side, the two
 * layouts, the current line, synchronized scrolling and change navigation. Shorter toolbar texts
 * with tooltips exist only for the take and navigation buttons. Each method returns a constant, so
 * changing a text here changes every menu or toolbar that reads it.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The labels and toolbar texts of the compare window's actions, as its menus and toolbar show them. */
final class ActionIcons {
    private ActionIcons() {
    }

    @NotNull
    static String takeLeft() {
        // ActionDefaults.create writes its own "Take Left" label, so editing this text does not
        // rename that keyboard action.
        return "Take Left";
    }

    @NotNull
    static String takeRight() {
        return "Take Right";
    }

    /**
     * The toolbar text drops "Take" and keeps only the side, and the tooltip carries the full
     * meaning.
     */
    @NotNull
    static String takeLeftToolbarText() {
        return "Left";
    }

    @NotNull
    static String takeLeftToolbarTooltip() {
        return "Take the left side of the current change";
    }

    @NotNull
    static String takeRightToolbarText() {
        return "Right";
    }

    @NotNull
    static String takeRightToolbarTooltip() {
        return "Take the right side of the current change";
    }

    /**
     * The layout, current-line and scrolling actions get menu labels only, with no toolbar text or
     * tooltip here.
     */
    @NotNull
    static String layoutLeftBesideRight() {
        return "Left Beside Right";
    }

    @NotNull
    static String layoutLeftOverRight() {
        return "Left Over Right";
    }

    @NotNull
    static String showCurrentLine() {
        return "Show Current Line";
    }

    @NotNull
    static String synchronizeScrolling() {
        return "Synchronize Scrolling";
    }

    @NotNull
    static String previousDiff() {
        return "Previous Change";
    }

    @NotNull
    static String nextDiff() {
        return "Next Change";
    }

    /**
     * The navigation buttons drop the word "Change" as well, and their tooltips restore it.
     */
    @NotNull
    static String previousDiffToolbarText() {
        return "Previous";
    }

    @NotNull
    static String previousDiffToolbarTooltip() {
        return "Go to the previous change";
    }

    @NotNull
    static String nextDiffToolbarText() {
        return "Next";
    }

    @NotNull
    static String nextDiffToolbarTooltip() {
        return "Go to the next change";
    }
}
