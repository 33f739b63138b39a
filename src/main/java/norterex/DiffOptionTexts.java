/*
 * Holds the fixed labels of two comparison option toggles in one place.
 */
package norterex;

final class DiffOptionTexts {
    private DiffOptionTexts() {
    }

    static String ignoreLineSeparatorsLabel() {
        return "Ignore Line Separators";
    }

    static String moveDetectionLabel() {
        return "Detect Moved Blocks";
    }
}
