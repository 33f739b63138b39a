/*
 * Holds one constant whose getText gives the label of the reasoning-effort setting.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/** The labels of the reasoning-effort setting. */
enum EffortLabels {
    EFFORT("Reasoning Effort");

    private final @NotNull String text;

    EffortLabels(@NotNull String text) {
        this.text = text;
    }

    @NotNull
    String getText() {
        return text;
    }
}
