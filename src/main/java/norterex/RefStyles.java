package norterex;

import org.jetbrains.annotations.NotNull;

/** The theme colours of ref names, by kind of ref, as the graph labels use them. */
public final class RefStyles {
    private static final ColorKey TAG = new ColorKey("graph.tag");
    private static final ColorKey LOCAL_BRANCH = new ColorKey("graph.branch.local");
    private static final ColorKey REMOTE_BRANCH = new ColorKey("graph.branch.remote");
    private static final ColorKey OTHER = new ColorKey("graph.branch.other");

    private RefStyles() {
    }

    @NotNull
    public static ColorKey getStyle(@NotNull BranchRef2 ref) {
        if (ref.isTag()) {
            return TAG;
        }
        if (ref.isLocalBranch()) {
            return LOCAL_BRANCH;
        }
        return ref.isRemoteBranch() ? REMOTE_BRANCH : OTHER;
    }
}
