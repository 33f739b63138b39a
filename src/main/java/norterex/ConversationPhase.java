/*
 * The three conversation phases, each with a button label and a key used in statistic names.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

enum ConversationPhase {
    START("Start conversation", "start"),
    RESUME("Resume conversation", "resume"),
    STEER("Steer conversation", "steer");

    final @NotNull String label;
    /**
     * Lower-case key inserted into statistic names by PrimaryButton.
     */
    final @NotNull String key;

    ConversationPhase(final @NotNull String label, final @NotNull String key) {
        this.label = label;
        this.key = key;
    }
}
