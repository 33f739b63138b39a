package norterex;

import org.jetbrains.annotations.NotNull;

/** Where an agent run is shown: takes the run's record as the run goes on. */
@FunctionalInterface
interface RunTarget {
    void recordRun(@NotNull AgentRunRecord record);
}
