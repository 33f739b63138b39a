package norterex;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A stash of the repository as the stashes view lists it (UiState.getStashes()). */
public final class StashItem {
    private final @NotNull CommitId commitId;
    // n of stash@{n}; -1 when not known
    private final int index;
    private final @NotNull String message;
    private final @Nullable Date date;

    public StashItem(@NotNull CommitId commitId) {
        this(commitId, -1, "", null);
    }

    public StashItem(@NotNull CommitId commitId, int index, @NotNull String message, @Nullable Date date) {
        this.commitId = commitId;
        this.index = index;
        this.message = message;
        this.date = date;
    }

    /** The stashes of the repository, newest (stash@{0}) first, read from the reflog of refs/stash. */
    @NotNull
    public static List<StashItem> readAll(@NotNull Repository6 repository) {
        List<StashItem> stashes = new ArrayList<>();
        if (repository.getRef("refs/stash") == null) {
            return stashes;
        }
        for (ReflogEntry entry : (List<ReflogEntry>) repository.getReflog("refs/stash", false)) {
            CommitId stash = entry.getNewId();
            if (stash != null) {
                stashes.add(new StashItem(stash, stashes.size(), entry.getMessage(), entry.getDate()));
            }
        }
        return stashes;
    }

    public @NotNull CommitId getCommitId() {
        return commitId;
    }

    /** The n of stash@{n}, -1 when not known. */
    public int getIndex() {
        return index;
    }

    /** The stash's name, e.g. "stash@{0}". */
    public @NotNull String getName() {
        return index >= 0 ? "stash@{" + index + "}" : CommitLabels.format(commitId);
    }

    /** The message git stored, e.g. "WIP on main: 1a2b3c4 Fix the build". */
    public @NotNull String getMessage() {
        return message;
    }

    public @Nullable Date getDate() {
        return date;
    }

    /** The branch the stash was made on, as its message names it; null for a detached HEAD or another message. */
    public @Nullable String getBranchName() {
        String text = message.startsWith("WIP on ") ? message.substring("WIP on ".length())
                : message.startsWith("On ") ? message.substring("On ".length()) : null;
        if (text == null) {
            return null;
        }
        int colon = text.indexOf(':');
        String branch = colon >= 0 ? text.substring(0, colon) : null;
        return branch == null || branch.equals("(no branch)") ? null : branch;
    }

    @Override
    public String toString() {
        return message.isEmpty() ? getName() : getName() + ": " + message;
    }
}
