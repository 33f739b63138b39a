package norterex;

import org.jetbrains.annotations.NotNull;

/** One rule of a refresh's {@link FilterSet}. */
record FilterOption(@NotNull UntrackedMode untracked) {
}
