/*
 * A graph label for a branch's revision, offered through the ChangeInfo view: its path is the
 * branch's short name and its name the full name. The head flag answers both isSymlink and
 * isActive, and the sign mode and tracked file come back as they were given. The label always
 * reports itself binary, never a directory, and matches no writer. Subclasses reach the branch
 * through getBranch.
 */
package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A label of the graph that marks a revision of a branch; drawn like a ref label, in the tag colour.
 */
public abstract class RevisionBase implements ChangeInfo {
    @NotNull
    private final BranchRef2 branch;
    private final boolean head;
    @Nullable
    private final SignMode signMode;
    @Nullable
    private final TrackedFile fileState;

    protected RevisionBase(@NotNull BranchRef2 branch, @NotNull CommitId commit, @Nullable CommitId parent, boolean head, boolean lastOnLane,
                           @Nullable SignMode signMode, @Nullable BranchRef2 startPoint, @Nullable Integer lane, @Nullable Integer lamp,
                           @Nullable TrackedFile fileState) {
        this.branch = branch;
        this.head = head;
        this.signMode = signMode;
        this.fileState = fileState;
    }

    @NotNull
    protected final BranchRef2 getBranch() {
        return branch;
    }

    @Override
    public boolean isBinary() {
        return true;
    }

    @Override
    public boolean isSymlink() {
        return head;
    }

    @Nullable
    @Override
    public SignMode getFormat() {
        return signMode;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }

    @NotNull
    @Override
    public String getPath() {
        return branch.getShortName();
    }

    @NotNull
    @Override
    public String getName() {
        return branch.getName();
    }

    @Nullable
    @Override
    public TrackedFile getFileState() {
        return fileState;
    }

    /**
     * Returns false without writing anything to the writer, whatever the label holds.
     */
    @Override
    public boolean matches(@NotNull RichTextSink writer) {
        return false;
    }

    @Override
    public boolean isActive() {
        return head;
    }
}
