package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A link to a branch or tag in a details text ("branch:" and the ref's full name). */
public final class BranchLink {
    private static final String PREFIX = "branch:";

    @NotNull
    private final BranchRef2 branch;

    private BranchLink(@NotNull BranchRef2 branch) {
        this.branch = branch;
    }

    @NotNull
    public static String createBranchHref(@NotNull BranchRef2 branch) {
        return PREFIX + branch.getName();
    }

    @Nullable
    public static BranchLink parseBranchHref(@NotNull String href) {
        return href.startsWith(PREFIX) && href.length() > PREFIX.length()
               ? new BranchLink(BranchRef2.of(href.substring(PREFIX.length()))) : null;
    }

    @NotNull
    public BranchRef2 getBranch() {
        return branch;
    }
}
