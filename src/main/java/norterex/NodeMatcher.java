package norterex;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/** Tells whether a row of a table matches the text typed to search it. */
interface NodeMatcher {
    boolean matches(@NotNull Collectable node, @NotNull Predicate<String> pattern);
}
