package norterex;

/** The text format the changes view reads file versions in. */
final class TextFormats {
    private TextFormats() {
    }

    /** The content as git gives it. */
    static int getDefaultFormat() {
        return 0;
    }
}
