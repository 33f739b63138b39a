package norterex;

import org.jetbrains.annotations.NotNull;

/** The order of repository names in lists: case-insensitive, case deciding only between otherwise equal names. */
final class RepositoryNames {
    private RepositoryNames() {
    }

    static int compare(@NotNull String name1, @NotNull String name2) {
        final int result = String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
        return result != 0 ? result : name1.compareTo(name2);
    }
}
