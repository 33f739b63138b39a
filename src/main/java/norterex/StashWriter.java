package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Changes the message of a stash in the stash list, keeping the list's order. */
public final class StashWriter {
    @NotNull
    private final Repository7 repo;

    StashWriter(@NotNull Repository7 repo) {
        this.repo = repo;
    }

    /** Gives the stash of the commit the message; drops the stashes above it and stores them back over it. */
    public void write(@NotNull CommitId commitId, @NotNull String message, @NotNull CommandOutput out) throws RepositoryException {
        List<String[]> entries = new ArrayList<>();
        for (String line : repo.run(out, CancelToken.NONE, "stash", "list", "--format=%H%x09%gs").lines().toList()) {
            int tab = line.indexOf('\t');
            if (tab > 0) {
                entries.add(new String[]{line.substring(0, tab), line.substring(tab + 1)});
            }
        }
        int index = -1;
        for (int i = 0; i < entries.size() && index < 0; i++) {
            if (entries.get(i)[0].equals(commitId.toHexString())) {
                index = i;
            }
        }
        if (index < 0) {
            throw new RepositoryException("The stash " + CommitLabels.format(commitId) + " is no longer in the stash list.");
        }
        for (int i = 0; i <= index; i++) {
            repo.run(out, CancelToken.NONE, "stash", "drop", "--quiet", "stash@{0}");
        }
        for (int i = index; i >= 0; i--) {
            repo.run(out, CancelToken.NONE, "stash", "store", "-m", i == index ? message : entries.get(i)[1], entries.get(i)[0]);
        }
    }
}
