package norterex;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** The refs a pane shows, read when needed. */
@FunctionalInterface
interface RefSupplier {
    @NotNull
    Set<BranchRef2> getRefs();
}
