package norterex;

import org.jetbrains.annotations.NotNull;

/** What the Git-Flow front ends (the git-flow tool's, the program's plain-git one) and their git operations share. */
public interface GitFlowCore {

    /** Sets the repository up for Git-Flow: writes the branch names and prefixes; creates the develop branch if asked and missing. */
    void init(boolean createMissingDevelopBranch, @NotNull CommandOutput commandOutput) throws RepositoryException;
}
