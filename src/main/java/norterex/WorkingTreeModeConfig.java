package norterex;

import org.jetbrains.annotations.NotNull;

/** The working-tree row setting of a log graph. */
public interface WorkingTreeModeConfig {
    @NotNull
    WorkingTreeMode getMode();

    void setMode(@NotNull WorkingTreeMode mode);

    /** Applies the mode to the graph's rows. */
    void apply();
}
