package norterex;

import org.jetbrains.annotations.NotNull;

/** The titles of the window's Journal and Output views. */
final class WindowTexts {
    private WindowTexts() {
    }

    @NotNull
    static String getJournalTitle() {
        return "Journal";
    }

    @NotNull
    static String getOutputTitle() {
        // the title OutputPanel shows
        return "Output";
    }
}
