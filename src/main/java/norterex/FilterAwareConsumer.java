package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A stream consumer that is told which filter its content came through.
 */
public interface FilterAwareConsumer extends StreamConsumer {
    void setFilterName(@NotNull String filterName);
}
