package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The change information of a branch label: the branch it stands for.
 */
public interface BranchChangeInfo extends ChangeInfo {
    @NotNull
    BranchRef2 getRef();
}
