package norterex;

import org.jetbrains.annotations.NotNull;

final class CurrentBranchUtil {
    private CurrentBranchUtil() {
    }

    /** Whether the ref is the branch HEAD points to. */
    static boolean isCurrent(@NotNull RefItem ref) {
        return ref instanceof CurrentBranchItem item && item.isCurrent();
    }
}
