package norterex;

import org.jetbrains.annotations.NotNull;

/** How a commit annotation runs: its notes written in the background, or its answer shown to the user on request. */
public enum AnnotationMode {
    BACKGROUND("background"), INTERACTIVE("interactive");

    private final @NotNull String label;

    AnnotationMode(@NotNull String label) {
        this.label = label;
    }

    /** The mode as the configuration's "mode" key spells it. */
    public @NotNull String getLabel() {
        return label;
    }
}
