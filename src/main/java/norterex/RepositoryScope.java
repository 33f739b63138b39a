package norterex;

import org.jetbrains.annotations.NotNull;

/** The opened repository a RangeSelector reads: its handle gives the pure-Java store. */
interface RepositoryScope {
    @NotNull
    Config2 getRepositoryHandle();
}
