package norterex;

import org.jetbrains.annotations.NotNull;

/** Remembers the terms a filter field was used with. */
interface SearchHistory {
    void add(@NotNull String term);
}
