package norterex;

import org.jetbrains.annotations.NotNull;

/** What gives a list column its rows' labels. */
class LabelHost {
    final @NotNull AgentSessionRenderer labelProvider;

    LabelHost(@NotNull AgentSessionRenderer labelProvider) {
        this.labelProvider = labelProvider;
    }
}
