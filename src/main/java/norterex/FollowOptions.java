/*
 * Holds the four final settings for following one path's history: rename tracking, whether to stop
 * at additions, the merge follow mode, and whether renames are iterated upwards.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * How the log of a path follows its history.
 */
public final class FollowOptions {
    @NotNull
    final RenameTracking followRenames;
    final boolean stopAtAdditions;
    @NotNull
    final SubtreeMode mergeFollowMode;
    final boolean iterateRenamesUpwards;

    public FollowOptions(@NotNull RenameTracking followRenames, boolean stopAtAdditions, @NotNull SubtreeMode mergeFollowMode,
                         boolean iterateRenamesUpwards) {
        this.followRenames = followRenames;
        this.stopAtAdditions = stopAtAdditions;
        this.mergeFollowMode = mergeFollowMode;
        this.iterateRenamesUpwards = iterateRenamesUpwards;
    }
}
