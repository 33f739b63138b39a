package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A task that rewrites commits of the current branch (message, author): the commits from the oldest selected one up to
 * HEAD along the first parents are written again onto their new parents with git (tree, other parents and author kept,
 * the user as committer), then HEAD (its branch) is moved to the new tip. The work tree and the index stay as they are.
 */
public abstract class EditActionBase implements LockingTask {
    @NotNull
    private final String label;
    @NotNull
    private final ConversationRef conversation;
    @NotNull
    private final WorkflowStore store;
    @Nullable
    private final MergeParams mergeParams;

    protected EditActionBase(@NotNull String label, @NotNull ConversationRef conversation, @NotNull WorkflowStore store,
                             @Nullable MergeParams mergeParams, @NotNull ErrorReporter dialogs) {
        this.label = label;
        this.conversation = conversation;
        this.store = store;
        this.mergeParams = mergeParams;
    }

    /** The commits to rewrite (first: a collection of CommitIds). */
    @NotNull
    protected abstract ChangeBatch selectCommit(@NotNull Config2 config) throws RepositoryException;

    /** For the commits from the oldest selected one to HEAD (oldest first), the CommitItems (first) and the selected one's index. */
    @NotNull
    protected abstract ChangeBatch buildItems(@NotNull List listModel, @Nullable Object progress);

    /** The author line ("Name <email> time zone") the commit gets; its own by default. */
    @NotNull
    protected String rewriteAuthor(@NotNull CommitId commit, @NotNull String author) {
        return author;
    }

    /** Whether the commit is folded into the next one up the line (a squash): it isn't written again, the next one takes its parent. */
    protected boolean isFoldedIntoNext(@NotNull CommitId commit) {
        return false;
    }

    @NotNull
    @Override
    public Set getLockedResources() {
        return Set.of(conversation.getLockKey());
    }

    @Nullable
    @Override
    public EdtTask execute(@NotNull ClientEnvironmentFactory host, @NotNull TaskContext task, @NotNull ProgressMonitor monitor,
                           @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
        progress.setText(label);
        try (Repository7 repository = host.createClientEnvironment(conversation)) {
            final Config2 config = repository.getConfig();
            if (config.getRepositoryState() != null) {
                throw new RepositoryException(label + ": the repository is in the middle of a merge, rebase, cherry-pick or revert.",
                                              "Finish or abort it first.");
            }
            final Set<CommitId> selected = new HashSet<>((Collection<CommitId>) selectCommit(config).first);
            final String oldHead = repository.run(CommandOutput.NULL, cancel, "rev-parse", "--verify", "HEAD").strip();

            // HEAD's first-parent line down to the oldest selected commit, then oldest first
            final List<String[]> line = new ArrayList<>();
            final Set<CommitId> missing = new HashSet<>(selected);
            for (String entry : repository.run(CommandOutput.NULL, cancel, "rev-list", "--first-parent", "--parents", "HEAD").split("\n")) {
                if (missing.isEmpty()) {
                    break;
                }
                final String[] ids = entry.strip().split(" ");
                line.add(ids);
                missing.remove(new CommitId(HexFormat.of().parseHex(ids[0])));
            }
            if (!missing.isEmpty()) {
                throw new RepositoryException(label + ": the commit is not on the current branch.",
                                              "Only commits on HEAD's first-parent line can be rewritten; check out their branch first.");
            }
            final List<CommitId> range = new ArrayList<>();
            for (int i = line.size() - 1; i >= 0; i--) {
                if (line.get(i).length > 2 && mergeParams != null && !mergeParams.keepMerges()) {
                    throw new RepositoryException(label + ": there are merge commits above the commit.");
                }
                range.add(new CommitId(HexFormat.of().parseHex(line.get(i)[0])));
            }

            final List<CommitItem> items = (List<CommitItem>) buildItems(range, null).first;
            final String committer = repository.run(CommandOutput.NULL, cancel, "var", "GIT_COMMITTER_IDENT").strip();
            final Set<CommitId> rewritten = new HashSet<>();
            String newParent = null;
            for (CommitItem item : items) {
                if (isFoldedIntoNext(item.id())) {
                    final String[] entry = line.stream().filter(ids -> ids[0].equals(item.id().toHexString())).findFirst().orElseThrow();
                    if (entry.length != 2) {
                        throw new RepositoryException(label + ": a merge commit or the first commit can't be folded into another.");
                    }
                    newParent = newParent != null ? newParent : entry[1];
                    rewritten.add(item.id());
                    continue;
                }
                final String id = item.id().toHexString();
                final String written = rewrite(repository, cancel, item, newParent, committer);
                if (!written.equals(id)) {
                    rewritten.add(item.id());
                }
                newParent = written;
            }
            if (newParent == null || newParent.equals(oldHead)) {
                return null;
            }
            repository.run(task.getWorkflowLog(), cancel, "update-ref", "-m", label, "HEAD", newParent, oldHead);
            // note workflows of the replaced commits have nothing to annotate anymore
            store.getEntries().stream().filter(handle -> rewritten.contains(handle.getCommit())).forEach(store::remove);
            return null;
        }
    }

    // writes the commit again onto the new parent (null: its own) with the item's message; returns the new id (its own if unchanged)
    @NotNull
    private String rewrite(@NotNull Repository7 repository, @NotNull CancelToken cancel, @NotNull CommitItem item,
                           @Nullable String newParent, @NotNull String committer) throws RepositoryException {
        final String id = item.id().toHexString();
        final String raw = repository.run(CommandOutput.NULL, cancel, "cat-file", "commit", id);
        final int split = raw.indexOf("\n\n");
        final String[] header = (split < 0 ? raw : raw.substring(0, split)).split("\n");
        final String message = item.lines().isEmpty() ? (split < 0 ? "" : raw.substring(split + 2))
                : item.lines().stream().map(part -> part.text().text()).collect(Collectors.joining("\n")).strip() + "\n";
        final StringBuilder result = new StringBuilder();
        boolean changed = !message.equals(split < 0 ? "" : raw.substring(split + 2));
        boolean firstParent = true;
        boolean signature = false;
        for (String field : header) {
            if (signature && field.startsWith(" ")) {
                // the signature's continuation lines: a rewritten commit is no longer signed
                continue;
            }
            signature = false;
            if (field.startsWith("parent ") && firstParent) {
                firstParent = false;
                final String parent = newParent != null ? newParent : field.substring(7);
                changed |= !parent.equals(field.substring(7));
                result.append("parent ").append(parent).append('\n');
            } else if (field.startsWith("author ")) {
                final String author = rewriteAuthor(item.id(), field.substring(7));
                changed |= !author.equals(field.substring(7));
                result.append("author ").append(author).append('\n');
            } else if (field.startsWith("committer ")) {
                result.append("committer ").append(committer).append('\n');
            } else if (field.startsWith("gpgsig ") || field.startsWith("gpgsig-sha256 ")) {
                signature = true;
            } else {
                result.append(field).append('\n');
            }
        }
        if (!changed) {
            return id;
        }
        result.append('\n').append(message);
        try {
            final Path file = Files.createTempFile("norterex-commit", ".txt");
            try {
                Files.writeString(file, result, StandardCharsets.UTF_8);
                return repository.run(CommandOutput.NULL, cancel, "hash-object", "-t", "commit", "-w", file.toString()).strip();
            } finally {
                Files.deleteIfExists(file);
            }
        } catch (IOException e) {
            throw new RepositoryException(e);
        }
    }
}
