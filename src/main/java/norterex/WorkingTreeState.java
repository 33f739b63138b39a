/*
 * Immutable snapshot of a working tree: an optional repository ref, sets of files, staged,
 * untracked and ignored files, and flags for conflicts, unstaged changes and staged changes.
 */
package norterex;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class WorkingTreeState
{
    public static final WorkingTreeState EMPTY;
    public final ConversationRef repository;
    public final Set files;
    public final Set stagedFiles;
    public final Set untrackedFiles;
    public final Set ignoredFiles;
    public final boolean hasConflicts;
    public final boolean hasUnstaged;
    public final boolean hasStaged;
    
    public WorkingTreeState(@Nullable final ConversationRef repository, final Set set, final Set set2, final Set set3, final Set set4, final boolean hasConflicts, final boolean hasUnstaged, final boolean hasStaged) {
        this.repository = repository;
        // Collections.unmodifiableSet wraps the sets as read-only views rather than copies, so
        // later changes to the caller's sets still show through.
        this.files = Collections.unmodifiableSet((Set<?>)set);
        this.stagedFiles = Collections.unmodifiableSet((Set<?>)set2);
        this.untrackedFiles = Collections.unmodifiableSet((Set<?>)set3);
        this.ignoredFiles = Collections.unmodifiableSet((Set<?>)set4);
        this.hasConflicts = hasConflicts;
        this.hasUnstaged = hasUnstaged;
        this.hasStaged = hasStaged;
    }
    
    static {
        // Shared state with no repository, four empty sets and all flags false.
        EMPTY = new WorkingTreeState((ConversationRef)null, Set.of(), Set.of(), Set.of(), Set.of(), false, false, false);
    }
}
