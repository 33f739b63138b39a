package norterex;

import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/** The text of a tree's rows that its type-ahead searches, and how the typed text matches it. */
abstract class TextFilter<T> implements Function<T, String> {
    final boolean ignoreCase;

    TextFilter(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    protected abstract String getFilterText(@NotNull T item);

    @NotNull
    public abstract Predicate<String> toPredicate(@NotNull String searchText);

    @Override
    public final String apply(T item) {
        return getFilterText(item);
    }
}
