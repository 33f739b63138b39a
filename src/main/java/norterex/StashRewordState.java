/*
 * Gathers what rewording a stash needs: the AI configuration of the repository at the conversation
 * root's path, and the stashes parsed from git's stash list output. Instances are built only by
 * read, and each holds an unmodifiable copy of the parsed list in git's listing order.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** What the stash reworder reads of a repository: its AI configuration and its stashes, newest first. */
public final class StashRewordState implements RewordState {
    @NotNull
    private final ConversationRef root;
    @NotNull
    private final AiConfigEntry aiConfig;
    @NotNull
    private final List<StashEntry> stashes;

    private StashRewordState(@NotNull ConversationRef root, @NotNull AiConfigEntry aiConfig, @NotNull List<StashEntry> stashes) {
        this.root = root;
        this.aiConfig = aiConfig;
        this.stashes = stashes;
    }

    /** Reads the repository's AI configuration and stash list. */
    @NotNull
    public static StashRewordState read(@NotNull ConversationRef root, @NotNull Repository7 repo, @NotNull CancelToken token) throws RepositoryException {
        AiConfigEntry aiConfig;
        try {
            // A configuration error is rethrown as a RepositoryException that carries only its
            // message, so callers handle a single exception type.
            aiConfig = AiConfigEntry.read(Repository.openAt(root.getPath(), root.getContext()), root.getContext());
        } catch (AiConfigException e) {
            throw new RepositoryException(e.getMessage());
        }
        CommitLabels ids = repo.getConfig().getRepository().getRefParser();
        List<StashEntry> stashes = new ArrayList<>();
        // Each output line is the stash's full commit hash, a tab, then its reflog subject, such
        // as a hash, a tab and "On main: wip".
        for (String line : repo.run(CommandOutput.NULL, token, "stash", "list", "--format=%H%x09%gs").lines().toList()) {
            int tab = line.indexOf('\t');
            // Lines without a tab, or with the tab first and so no hash, are skipped. The message
            // is everything after the first tab, with surrounding whitespace stripped.
            if (tab > 0) {
                stashes.add(new StashEntry(ids.parseId(line.substring(0, tab)), line.substring(tab + 1).strip()));
            }
        }
        // The copy is unmodifiable, so callers of getStashes cannot change the stored list.
        return new StashRewordState(root, aiConfig, List.copyOf(stashes));
    }

    @Override
    @NotNull
    public ConversationRef root() {
        return root;
    }

    @NotNull
    public AiConfigEntry getAiConfig() {
        return aiConfig;
    }

    @NotNull
    public List<StashEntry> getStashes() {
        return stashes;
    }
}
