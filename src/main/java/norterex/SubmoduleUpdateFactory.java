package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** How a pull brings the tracked branch's commits into the checked-out branch: merge or rebase, as git pull would. */
public final class SubmoduleUpdateFactory {
    private static final SubmoduleUpdateFactory DEFAULT = new SubmoduleUpdateFactory();

    private SubmoduleUpdateFactory() {
    }

    /** The repository's pull settings decide (pull.rebase, pull.ff). */
    @NotNull
    public static SubmoduleUpdateFactory get() {
        return DEFAULT;
    }

    /** The git command that moves the checked-out branch onto {@code upstream}. */
    @NotNull
    List<String> createCommand(@NotNull Repository config, @NotNull String branch, @NotNull String upstream) {
        final String rebase = config.getString("branch", branch, "rebase");
        final String pullRebase = rebase != null ? rebase : config.getString("pull", null, "rebase");
        if (pullRebase != null && !pullRebase.equalsIgnoreCase("false")) {
            return List.of("rebase", upstream);
        }
        final String ff = config.getString("pull", null, "ff");
        if ("only".equalsIgnoreCase(ff)) {
            return List.of("merge", "--ff-only", upstream);
        }
        return List.of("merge", "false".equalsIgnoreCase(ff) ? "--no-ff" : "--ff", "--no-edit", upstream);
    }
}
