package norterex;

import org.jetbrains.annotations.NotNull;

/** The result of a CI run. */
public enum BuildResult {
    success("success"),
    failure("failure"),
    /** Still running or queued. */
    pending("pending"),
    /** The run is of an older commit than the branch's. */
    outdated("outdated");

    public final @NotNull String label;

    BuildResult(@NotNull String label) {
        this.label = label;
    }
}
