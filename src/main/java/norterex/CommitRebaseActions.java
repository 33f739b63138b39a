package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Branch > Operations items that rewrite the current branch with git's interactive rebase (a todo list the program
 * writes): Interactive Rebase..., Fixup..., Modify Commit..., Split Commit... (the rebase stops at the commit; RebaseStatus
 * reads it as RebaseKind.modify/split) and Forget Commit... of the graph's selected commits. A stopped or conflicting
 * rebase goes on with Branch > Continue/Abort.
 */
final class CommitRebaseActions {
    // how far back Fixup looks for the commit a "fixup! " message names
    private static final int FIXUP_SEARCH_DEPTH = 1000;
    @NotNull
    private final AppContext app;
    @NotNull
    private final StateProvider stateProvider;
    @NotNull
    private final ErrorReporter reporter;
    /**
     * Asked for the tab's refresh once per task, when the task is queued.
     */
    @NotNull
    private final Supplier<Runnable> refresh;

    CommitRebaseActions(@NotNull AppContext app, @NotNull StateProvider stateProvider, @NotNull ErrorReporter reporter,
                        @NotNull Supplier<Runnable> refresh) {
        this.app = app;
        this.stateProvider = stateProvider;
        this.reporter = reporter;
        this.refresh = refresh;
    }

    @NotNull
    List<Action2> createActions() {
        // Three of these actions are enabled only with exactly one selected commit; Forget needs
        // at least one. All of them need a current branch.
        return List.of(createInteractiveRebase(), createFixup(), createModify("Modify Commit...", ActionIds.modifyCommit, false),
                       createModify("Split Commit...", ActionIds.splitCommit, true), createForget());
    }

    // Interactive Rebase: the selected commit and those above it, each with its todo command chosen in the dialog
    @NotNull
    private Action2 createInteractiveRebase() {
        // The enabled test and the handler both go through single, so the handler expects the same
        // single selection it was enabled for.
        return BranchActions.create(stateProvider, "Interactive Rebase...", ActionIds.rebaseInteractive, event -> single(event) != null, event -> {
            final String commit = Check.notNull(single(event));
            listThenAsk("Interactive Rebase", event.getRepository(), client -> listRange(client, commit), range -> {
                final InteractiveRebaseDialog dialog = new InteractiveRebaseDialog(range.subjects(), reporter);
                dialog.show(option -> {
                    if (option == BaseDialog.OK) {
                        final List<String> todo = new ArrayList<>();
                        // Dialog choices are matched to the Range's ids by position; this works
                        // because subjects and ids were built in the same oldest-first loop. For
                        // example, a choice named squash for the third row gives "squash <third
                        // id>".
                        for (int i = 0; i < range.ids().size(); i++) {
                            todo.add(dialog.getActions().get(i).name() + " " + range.ids().get(i));
                        }
                        rebase("Interactive Rebase", event.getRepository(), range, todo, false);
                    }
                });
            });
        });
    }

    // Fixup: the selected commit's changes go into the older commit its "fixup! " message names (else its parent), which
    // keeps its message (git's fixup)
    @NotNull
    private Action2 createFixup() {
        return BranchActions.create(stateProvider, "Fixup...", ActionIds.fixup, event -> single(event) != null, event -> {
            final String commit = Check.notNull(single(event));
            // Holds the target's id and subject; an array so the listing lambda (git task) can
            // fill it and the dialog lambda (UI thread) can read it later.
            final String[] target = new String[2];
            listThenAsk("Fixup", event.getRepository(), client -> {
                final String message = client.run(CommandOutput.NULL, CancelToken.NONE, "log", "-1", "--format=%s", commit).strip();
                // If the cleaned subject equals the subject, no other commit is named; the loop
                // below then never matches and the parent stays the target.
                final String named = SquashSupport.cleanMessage(message);
                // Up to FIXUP_SEARCH_DEPTH first-parent ancestors, starting at the commit's
                // parent, each as "<hash>\t<subject>".
                final String[] older = client.run(CommandOutput.NULL, CancelToken.NONE, "log", "--first-parent", "-n",
                                                  String.valueOf(FIXUP_SEARCH_DEPTH), "--format=%H%x09%s", commit + "^").split("\n");
                // Defaults to the first line listed, the commit's own parent.
                target[0] = older[0].split("\t", 2)[0];
                target[1] = older[0].split("\t", 2)[1];
                // First match wins: the newest older commit whose subject equals the named one.
                for (String line : older) {
                    final String[] fields = line.split("\t", 2);
                    if (!named.equals(message) && fields.length == 2 && fields[1].equals(named)) {
                        target[0] = fields[0];
                        target[1] = fields[1];
                        break;
                    }
                }
                final Range range = listRange(client, target[0]);
                // The range starts at the target, so the selected commit must lie on HEAD's
                // first-parent line above it.
                if (!range.ids().contains(commit)) {
                    throw new RepositoryException("The commit is not on the current branch.");
                }
                return range;
            }, range -> new ConfirmDialog("stdFixup", "Fixup", "Fix up commit " + label(commit, event) + " into commit "
                                                                + target[0].substring(0, 7) + " '" + target[1] + "'?",
                                          "Its changes become part of the older commit, which keeps its message; the commits "
                                          + "between are applied again.", "Fixup", false, reporter).show(option -> {
                if (option == ConfirmDialog.CONFIRMED) {
                    final List<String> todo = new ArrayList<>();
                    for (String id : range.ids()) {
                        if (!id.equals(commit)) {
                            todo.add("pick " + id);
                        }
                        if (id.equals(target[0])) {
                            todo.add("fixup " + commit);
                        }
                    }
                    rebase("Fixup", event.getRepository(), range, todo, false);
                }
            }));
        });
    }

    // Modify / Split Commit: the rebase stops at the selected commit; Split also takes its changes out of it into the
    // working tree, to be committed in parts; Continue then applies the commits above again
    @NotNull
    private Action2 createModify(@NotNull String text, @NotNull Event2 id, boolean split) {
        // Drops the trailing "...", so "Split Commit..." gives "Split Commit" for the dialog title
        // and task label.
        final String title = text.substring(0, text.length() - 3);
        return BranchActions.create(stateProvider, text, id, event -> single(event) != null, event -> {
            final String commit = Check.notNull(single(event));
            listThenAsk(title, event.getRepository(), client -> listRange(client, commit), range -> new ConfirmDialog(
                    split ? "stdSplitCommit" : "stdModifyCommit", title, title + " " + label(commit, event) + "?",
                    split ? "The branch is rebased back to the commit and its changes are taken out of it into the working tree: "
                            + "commit them in parts, then Branch > Continue applies the commits above again."
                          : "The branch is rebased back to the commit and stops there: change the files, amend the commit, "
                            + "then Branch > Continue applies the commits above again.", title, false, reporter).show(option -> {
                if (option == ConfirmDialog.CONFIRMED) {
                    final List<String> todo = new ArrayList<>();
                    // Only the selected commit is marked edit, so the rebase stops just after
                    // applying it and the newer commits wait for Continue.
                    range.ids().forEach(each -> todo.add((each.equals(commit) ? "edit " : "pick ") + each));
                    rebase(title, event.getRepository(), range, todo, split);
                }
            }));
        });
    }

    // Forget Commit: the selected commits are dropped from the current branch
    @NotNull
    private Action2 createForget() {
        return BranchActions.create(stateProvider, "Forget Commit...", ActionIds.forgetCommit, event -> !selected(event).isEmpty(), event -> {
            final List<String> commits = selected(event);
            listThenAsk("Forget Commit", event.getRepository(), client -> {
                // The last selected commit is taken as the oldest to start the range from;
                // containsAll then refuses if any selected commit lies outside that range.
                final Range range = listRange(client, commits.getLast());
                if (!range.ids().containsAll(commits)) {
                    throw new RepositoryException("The commits are not all on the current branch.");
                }
                return range;
            }, range -> {
                new ConfirmDialog("stdForgetCommit", "Forget Commit", "Forget " + (commits.size() == 1 ? "commit " + label(commits.getFirst(), event)
                                                                                    : commits.size() + " commits") + "?",
                                  "The commits are removed from the current branch; the commits above are applied again without them.",
                                  "Forget", false, reporter).show(option -> {
                    if (option == ConfirmDialog.CONFIRMED) {
                        final List<String> todo = new ArrayList<>();
                        // Selected commits become drop lines and all others stay pick, keeping
                        // their order.
                        range.ids().forEach(each -> todo.add((commits.contains(each) ? "drop " : "pick ") + each));
                        rebase("Forget Commit", event.getRepository(), range, todo, false);
                    }
                });
            });
        });
    }

    /**
     * A commit of the current branch dropped in the graph (CommitDndHandler): moved next to the target commit (above it, i.e.
     * after it in git's oldest-first todo list, or below it), or squashed into it; the commits between are applied again.
     */
    void moveCommit(@NotNull ConversationRef repository, @NotNull String source, @NotNull String target, boolean above, boolean squash,
                    @NotNull String label) {
        listThenAsk(label, repository, client -> {
            // When the target is older than the source, a range from the source lacks it, so the
            // range is listed again from the target; that range then holds the source too if both
            // are on the line.
            Range range = listRange(client, source);
            if (!range.ids().contains(target)) {
                range = listRange(client, target);
            }
            if (!range.ids().contains(source)) {
                throw new RepositoryException("The commits are not both on the current branch.");
            }
            return range;
        }, range -> {
            // With oldest-first ids [A, B, C, D], source B and target D: removing B gives [A, C,
            // D], and D is at index 2. Above or squash inserts at 3, giving [A, C, D, B]; below
            // inserts at 2, giving [A, C, B, D].
            final List<String> ids = new ArrayList<>(range.ids());
            ids.remove(source);
            ids.add(ids.indexOf(target) + (above || squash ? 1 : 0), source);
            final List<String> todo = new ArrayList<>();
            // In squash mode the source's squash line directly follows the target's pick, so git
            // melds the two; core.editor=true keeps the combined message git prepares.
            ids.forEach(each -> todo.add((squash && each.equals(source) ? "squash " : "pick ") + each));
            rebase(label, repository, range, todo, false);
        });
    }

    // the commits HEAD's branch would rewrite from the oldest one up (oldest first), with the commit below them
    private record Range(@Nullable String base, @NotNull List<String> ids, @NotNull List<String> subjects) {
    }

    /**
     * Runs inside the git task; a RepositoryException it throws ends the task before any dialog
     * opens.
     */
    private interface RangeLister {
        @NotNull
        Range list(@NotNull Repository7 client) throws RepositoryException;
    }

    @NotNull
    private static Range listRange(@NotNull Repository7 client, @NotNull String oldest) throws RepositoryException {
        // A non-null repository state means a merge, rebase, cherry-pick or revert is under way,
        // and a new rebase is refused.
        if (client.getConfig().getRepositoryState() != null) {
            throw new RepositoryException("The repository is in the middle of a merge, rebase, cherry-pick or revert.", "Finish or abort it first.");
        }
        // rev-list prints "<commit> <parent1> ...", so element 1 is the first parent. A root
        // commit has none, so base is null and the rebase later uses --root.
        final String[] parents = client.run(CommandOutput.NULL, CancelToken.NONE, "rev-list", "--parents", "-n", "1", oldest).strip().split(" ");
        final String base = parents.length > 1 ? parents[1] : null;
        final List<String> ids = new ArrayList<>();
        final List<String> subjects = new ArrayList<>();
        // base..HEAD excludes the base itself; each line reads "<hash> <parents>\t<subject>",
        // oldest first.
        for (String line : client.run(CommandOutput.NULL, CancelToken.NONE, "log", "--reverse", "--first-parent", "--format=%H %P%x09%s",
                                      base != null ? base + "..HEAD" : "HEAD").split("\n")) {
            final String[] fields = line.split("\t", 2);
            final String[] commit = fields[0].split(" ");
            // Skips blank lines, such as the single empty string that empty output splits into.
            if (line.isBlank()) {
                continue;
            }
            // A hash followed by two or more parents marks a merge commit, which an interactive
            // rebase of this list cannot keep.
            if (commit.length > 2) {
                throw new RepositoryException("There are merge commits on the way from the commit to HEAD.", "Only a line without merges can be rewritten.");
            }
            ids.add(commit[0]);
            // Shown as the 7-character short hash followed by the subject.
            subjects.add(commit[0].substring(0, 7) + " " + (fields.length > 1 ? fields[1] : ""));
        }
        // Fails when the chosen commit is not on HEAD's first-parent line, e.g. when it sits on
        // another branch.
        if (!ids.contains(oldest)) {
            throw new RepositoryException("The commit is not on the current branch.", "Only commits on HEAD's first-parent line can be rewritten; check out their branch first.");
        }
        return new Range(base, ids, subjects);
    }

    // git's interactive rebase with the given todo list (the sequence editor copies it in; no message editor)
    private void rebase(@NotNull String label, @NotNull ConversationRef repository, @NotNull Range range, @NotNull List<String> todo, boolean split) {
        runTask(label, repository, (client, output) -> {
            try {
                final Path file = Files.createTempFile("norterex-todo", ".txt");
                try {
                    Files.writeString(file, String.join("\n", todo) + "\n", StandardCharsets.UTF_8);
                    client.run(output, CancelToken.NONE, "-c", "sequence.editor=cp '" + file + "'", "-c", "core.editor=true",
                               "rebase", "-i", "--no-autosquash", range.base() != null ? range.base() : "--root");
                } finally {
                    Files.deleteIfExists(file);
                }
            } catch (IOException e) {
                throw new RepositoryException(e);
            }
            // For Split, the rebase has stopped at the edit commit while the repository is still
            // mid-rebase. The split markers are written, then a mixed reset to HEAD^ moves the
            // commit's changes into the working tree, unstaged. If the rebase did not stop,
            // nothing happens.
            if (split && client.getConfig().getRepositoryState() != null) {
                RebaseStatus.createMarkers(true, false, client.getConfig().getGitDir());
                client.run(output, CancelToken.NONE, "reset", "--quiet", "HEAD^");
            }
            // No UI step follows a rebase; the refresh in runTask updates the tab.
            return null;
        });
    }

    // lists the range as a git task, then asks on the UI thread
    private void listThenAsk(@NotNull String label, @NotNull ConversationRef repository, @NotNull RangeLister lister, @NotNull Consumer<Range> ask) {
        runTask(label, repository, (client, output) -> {
            final Range range = lister.list(client);
            // The returned EdtTask ignores its argument and runs the dialog step with the range
            // listed on the git task.
            return target -> ask.accept(range);
        });
    }

    private interface GitWork {
        @Nullable
        EdtTask run(@NotNull Repository7 client, @NotNull CommandOutput output) throws RepositoryException;
    }

    // runs the work as a git task of the repository (its lock), then the tab reads it again
    private void runTask(@NotNull String label, @NotNull ConversationRef repository, @NotNull GitWork work) {
        // A new GitContext is built per task, using the configured git executable or the default
        // one.
        final GitContext context = new GitContext(app, app.getConfig().getGitSettings().getExecutableOrDefault(), repository, reporter);
        final Runnable refreshTab = refresh.get();
        context.getTaskRunner().run(new RepositoryTask(repository) {
            @Nullable
            @Override
            protected EdtTask execute(@NotNull TreeKey root, @NotNull Repository7 client, @NotNull ExecutionScope scope,
                                      @NotNull ProgressMonitor trace, @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
                try {
                    return work.run(client, scope.getOutput());
                } finally {
                    // Posts the refresh to the UI thread whether the work returned or threw.
                    Cleanup.asyncExec(refreshTab, reporter);
                }
            }
        }, new TaskLabel(label));
    }

    @NotNull
    private static String label(@NotNull String id, @NotNull RepoEvent event) {
        // Looks only among selected rows for the message; a commit not selected gets just its
        // short hash.
        for (GraphRow row : event.getCommitLog().getSelectedRows()) {
            final CommitEntry entry = row.getCommit();
            if (entry != null && entry.getKey() != null && entry.getKey().toHexString().equals(id) && entry.getMessage() != null) {
                // Only the message's first line is shown, e.g. "1a2b3c4 'Add parser'".
                return id.substring(0, 7) + " '" + entry.getMessage().lines().findFirst().orElse("") + "'";
            }
        }
        return id.substring(0, 7);
    }

    // the one selected commit, while the repository has a current branch (a rebase rewrites it)
    @Nullable
    private static String single(@NotNull RepoEvent event) {
        final List<String> commits = selected(event);
        // null for zero or several selected commits, which disables the single-commit actions.
        return commits.size() == 1 ? commits.getFirst() : null;
    }

    // the graph's selected commits (newest first), while the repository has a current branch
    @NotNull
    private static List<String> selected(@NotNull RepoEvent event) {
        final List<String> commits = new ArrayList<>();
        // Without a current branch the list stays empty, so every action here is disabled.
        if (event.getRepository().getBranch() == null) {
            return commits;
        }
        for (GraphRow row : event.getCommitLog().getSelectedRows()) {
            final CommitEntry commit = row.getCommit();
            // Rows without a commit or without a key are skipped, so the list can be shorter than
            // the selection.
            if (commit != null && commit.getKey() != null) {
                commits.add(commit.getKey().toHexString());
            }
        }
        return commits;
    }
}
