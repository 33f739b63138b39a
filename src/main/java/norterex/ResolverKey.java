package norterex;

import org.jetbrains.annotations.NotNull;

/** What the links of a repository's commit messages are resolved with; equal keys share one resolver. */
interface ResolverKey {
    @NotNull
    MessageResolver createResolver();
}
