package norterex;

import org.jetbrains.annotations.Nullable;

/** The branches selected at a branch-details item's commit. */
interface DetailsSelection {
    /** The selected local branch at the commit, null without one. */
    @Nullable
    RefItem getLocalBranch();
}
