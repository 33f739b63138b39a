package norterex;

import org.jetbrains.annotations.NotNull;

/** The repository a node cache reads missing commits from. */
public interface CommitInfoProvider {
    @NotNull
    Repository6 getLayout();
}
