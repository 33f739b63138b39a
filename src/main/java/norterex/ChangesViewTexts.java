/*
 * Supplies fixed English texts for the changes view's Compact toggle and the next and previous
 * change descriptions.
 */
package norterex;

final class ChangesViewTexts {
    private ChangesViewTexts() {
    }

    static String compactLabel() {
        return "Compact";
    }

    static String nextChangeDescription() {
        return "Go to the next change";
    }

    static String previousChangeDescription() {
        return "Go to the previous change";
    }
}
