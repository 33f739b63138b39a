package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * Where in a commit row the commit cell renderer paints an icon: the options of the Log graph's icon placement
 * settings (log.graph.draw.iconSubtree, log.graph.draw.iconNotes).
 */
enum PaintPhase {
    BEFORE_MESSAGE("beforeMessage"),
    AFTER_MESSAGE("afterMessage"),
    IN_FRONT_OF_AUTHOR("inFrontOfAuthor");

    private final String key;

    PaintPhase(String key) {
        this.key = key;
    }

    /** The phase an option names; null for a value that names none (the icon is then not painted). */
    @Nullable
    static PaintPhase fromKey(@Nullable String key) {
        for (PaintPhase phase : values()) {
            if (phase.key.equals(key)) {
                return phase;
            }
        }
        return null;
    }
}
