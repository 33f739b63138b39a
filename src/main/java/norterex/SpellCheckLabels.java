package norterex;

/** The texts of the spell check's menu. */
final class SpellCheckLabels {
    private SpellCheckLabels() {
    }

    static String getAddWordLabel() {
        return "Add Word to Dictionary";
    }
}
