package norterex;

import org.jetbrains.annotations.NotNull;

/** The name under which a usage statistic is counted. */
public record StatisticsKey(@NotNull String name) {
}
