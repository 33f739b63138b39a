package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The rules a refresh reads the work tree's changes by. */
record FilterSet(@NotNull List<FilterOption> options) {
    @NotNull
    static FilterSet of(@NotNull FilterOption... options) {
        return new FilterSet(List.of(options));
    }
}
