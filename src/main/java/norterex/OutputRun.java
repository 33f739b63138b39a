package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The output view's model of a conversation: its items, and how many seconds a running item stays in view. */
record OutputRun(@NotNull List<OutputItem> items, int areaLimit) {
    @NotNull List<OutputItem> getItems() {
        return items;
    }

    @NotNull List<OutputItem> getActivities() {
        return items;
    }
}
