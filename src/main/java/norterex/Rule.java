package norterex;

import org.jetbrains.annotations.NotNull;

/** A rule naming refs the branch list keeps out of groups (such as the main branch). */
@FunctionalInterface
interface Rule {
    boolean matches(@NotNull BranchRef2 ref);
}
