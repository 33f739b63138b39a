package norterex;

import org.jetbrains.annotations.Nullable;

/** A DeepGit window: the history of a block of lines of a file. */
public interface DeepGitPage extends Page {
    /** The file shown; null while none is. */
    @Nullable
    TreeNode2 getKey();

    void setSelected(boolean selected);

    void focus();

    void open(boolean forceActive);
}
