package norterex;

import org.jetbrains.annotations.NotNull;

/** The texts of the log view's graph tab. */
public final class GraphTexts {
    private GraphTexts() {
    }

    @NotNull
    public static String getDescription() {
        return "The commit graph of the repository";
    }
}
