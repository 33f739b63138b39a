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

    /** The model with the item's block toggled: a shown (expanded or automatic) item collapses, a collapsed one expands. */
    @NotNull OutputRun withToggled(@NotNull String id) {
        return new OutputRun(items.stream().map(item -> !item.id().equals(id) ? item : new OutputItem(
            item.key(), item.kind(), item.label(), item.detail(), item.text(), item.status(),
            item.expansion().resolve(true) ? ExpansionState.COLLAPSED : ExpansionState.EXPANDED,
            item.selection(), item.durationMillis(), item.visible())).toList(), areaLimit);
    }
}
