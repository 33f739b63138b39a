package norterex;

/** Texts of the log view. */
final class LogStrings {
    private LogStrings() {
    }

    static String title() {
        return "Log";
    }
}
