package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * What a click on a commit link in the graph table selects (Context gives a SelectionHandler2). A link resolves to a
 * selectable node only where canSelect allows it.
 */
public interface LinkContext {
    /** Selects nothing: for looking a link up where no selection may follow, as the context menu does. */
    LinkContext NONE = new LinkContext() {
        @Override
        public boolean canSelect(@NotNull Object entry) {
            return false;
        }

        @Override
        public void select(@NotNull Object entry, boolean extend) {
        }
    };

    boolean canSelect(@NotNull Object entry);

    void select(@NotNull Object entry, boolean extend);

    @NotNull
    static LinkContext snapshot() {
        return NONE;
    }
}
