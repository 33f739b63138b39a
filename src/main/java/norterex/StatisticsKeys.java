package norterex;

import org.jetbrains.annotations.NotNull;

/** Creates the keys of usage statistics. */
public final class StatisticsKeys {
    private StatisticsKeys() {
    }

    @NotNull
    public static StatisticsKey create(@NotNull String name) {
        return new StatisticsKey(name);
    }
}
