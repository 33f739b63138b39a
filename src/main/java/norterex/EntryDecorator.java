package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The pull request a graph commit is marked with.
 */
public final class EntryDecorator implements EntryExtension {
    @NotNull
    private final WorkingStatus.Entry entry;

    public EntryDecorator(@NotNull WorkingStatus.Entry entry) {
        this.entry = entry;
    }
}
