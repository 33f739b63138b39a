package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** What the conversation selector's header shows: the selected conversations, and whether the view is compact. */
record SelectorViewModel(@NotNull List<NewConversationSelection> sessions, boolean compact) {
    private static final SelectorViewModel EMPTY = new SelectorViewModel(List.of(), false);

    static @NotNull SelectorViewModel of() {
        return EMPTY;
    }

    static @NotNull SelectorViewModel create(@NotNull List<NewConversationSelection> sessions, boolean compact) {
        return new SelectorViewModel(List.copyOf(sessions), compact);
    }
}
