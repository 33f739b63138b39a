package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The window's actions on the shown tab's branches, tags and commits (the Branch and Edit menus, the graph's and the
 * branch list's context menus): Check Out, Add Branch and Add Tag at the graph's selected commit, Rename and Delete of
 * the selected branch or tag, Fast-Forward and Set/Reset Tracked Branch of the current branch, Rebase onto, Cherry-Pick
 * and Revert of the selected commits, Continue and Abort of the merge, rebase, cherry-pick or revert under way, Bisect
 * (start, mark good or bad; Abort ends it), Copy Commit ID / Message / SmartLink, and Find Object. The ref an action runs on is the branch label
 * clicked in the graph, else the ref selected in the refs pane. Git runs as a task of the repository (off the UI thread,
 * one after another per repository), shows git's error output when it fails, and the tab reads the repository again.
 * Merge and Copy Name are the MergePairAction and CopyRefNameAction; the refs pane's default (double click)
 * is the BranchOrTagAction (check out the ref).
 */
final class BranchActions {
    private static final CommandContext COMMAND = new CommandContext() {
    };
    // opens a hosting provider's repository on the host of the repository's remote
    static final RepoOpener HOST_OPENER = (config, location) -> {
        for (String remote : config.getSubsections("remote")) {
            final String url = config.getString("remote", remote, "url");
            if (url != null) {
                UrlOpener.open("https://" + RepoUrl.parse(url).getHost(true) + "/" + location);
                return;
            }
        }
    };
    @NotNull
    private final AppContext app;
    @NotNull
    private final StandardView view;
    @NotNull
    private final StateProvider stateProvider;
    @NotNull
    private final ErrorReporter reporter;
    // makes the tab shown now read its repository again
    @NotNull
    private final Supplier<Runnable> refresh;

    BranchActions(@NotNull AppContext app, @NotNull StandardView view, @NotNull StateProvider stateProvider,
                  @NotNull Supplier<Runnable> refresh) {
        this.app = app;
        this.view = view;
        this.stateProvider = stateProvider;
        this.reporter = view.getErrorReporter();
        this.refresh = refresh;
    }

    @NotNull
    List<Action2> createActions() {
        // the actions on the refs pane's selection: Merge (the selected local branch into the current one),
        // Copy Name (the selected ref's full name)
        final Action2 merge = MergePairAction.createHistoryMergeAction(stateProvider);
        merge.setText("Merge...");
        merge.bindTo(ActionIds.merge);
        final Action2 copyName = new CopyRefNameAction(stateProvider);
        copyName.setText("Copy Name");
        copyName.bindTo(ActionIds.copyName);
        // a double click (or Enter) on a ref of the refs pane checks it out: the BranchOrTagAction
        final Action2 checkoutRef = new BranchOrTagAction(stateProvider);
        checkoutRef.setText(CheckoutTexts.getLabel());
        checkoutRef.bindTo(ActionIds.refsDefault);
        return List.of(merge, copyName, checkoutRef, createCheckout(), createAddBranch(), createAddTag(), createRename(), createDelete(), createFastForward(),
                       createSetTracking(), createResetTracking(), createRebase(), createReset(), createCherryPick(), createRevert(),
                       createSequencerAction("Continue", ActionIds.branchContinue, "--continue"),
                       createSequencerAction("Abort", ActionIds.branchAbort, "--abort"),
                       createBisectStart(), createBisectMark("Mark as Good", ActionIds.bisectGood, "good"),
                       createBisectMark("Mark as Bad", ActionIds.bisectBad, "bad"),
                       createCopy("Copy Commit ID", ActionIds.copyCommitId, event -> selectedCommits(event).stream()
                               .map(commit -> commit.getKey().toHexString()).collect(Collectors.joining("\n"))),
                       createCopy("Copy Commit Message", ActionIds.copyCommitMessage, event -> {
                           final CommitEntry commit = event.getCommitLog().getSelectedCommit();
                           return commit != null ? commit.getMessage() : null;
                       }), createCopySmartLink(), createFindObject());
    }

    // Check Out: the selected ref if it isn't checked out (a local branch; a remote branch as a new local branch that
    // tracks it; a tag as a detached HEAD), else the graph's selected commit (detached HEAD), after asking in the
    // program's dialog
    @NotNull
    private Action2 createCheckout() {
        // a remote branch or tag selected in the refs pane is checked out by CheckoutAction (its prompts);
        // its opener shows a hosting provider's repository on the host of the repository's remote
        final CheckoutAction refCheckout = new CheckoutAction(HOST_OPENER, app, stateProvider);
        return create(CheckoutTexts.getLabel(), ActionIds.checkout, event -> findCheckoutTarget(event) != null, event -> {
            final Object target = Check.notNull(findCheckoutTarget(event));
            final RefItem selected = event.getRefs().getSelectedItem();
            if (selected != null && (target == selected || target.equals(selected.getRef())) && refCheckout.isEnabled()) {
                refCheckout.execute();
                return;
            }
            final String question;
            final String[] arguments;
            if (target instanceof BranchRef2 ref && ref.isLocalBranch()) {
                question = "Check out branch '" + ref.getShortName() + "'?";
                arguments = new String[]{"checkout", ref.getShortName()};
            } else if (target instanceof BranchRef2 ref) {
                question = "Check out remote branch '" + ref.getShortName() + "' as new local branch '" + ref.getBaseName() + "' that tracks it?";
                arguments = new String[]{"checkout", "--track", ref.getShortName()};
            } else {
                final CommitId commit = target instanceof RefItem item ? Check.notNull(item.getCommitId()) : (CommitId) target;
                question = "Check out commit " + CommitLabels.format(commit) + "?";
                arguments = new String[]{"checkout", "--detach", commit.toHexString()};
            }
            // git refuses when local changes would be overwritten: its message shows in the program's error dialog
            new ConfirmDialog("stdCheckout", CheckoutTexts.getLabel(), question,
                              target instanceof BranchRef2 ? null : "HEAD will be detached (on no branch).", CheckoutTexts.getLabel(), false,
                              reporter).show(option -> {
                if (option == ConfirmDialog.CONFIRMED) {
                    runGit(CheckoutTexts.getLabel(), event.getRepository(), arguments);
                }
            });
        });
    }

    @Nullable
    private static Object findCheckoutTarget(@NotNull RepoEvent event) {
        final ConversationRef repository = event.getRepository();
        final BranchRef2 ref = findRef(event);
        if (ref != null && ref.isBranch() && !Objects.equals(ref, repository.getBranch())) {
            return ref;
        }
        final RefItem item = event.getRefs().getSelectedItem();
        if (ref != null && ref.isTag() && item != null && item.getRef().equals(ref) && item.getCommitId() != null
            && (repository.getBranch() != null || !item.getCommitId().equals(repository.getHeadCommit()))) {
            return item;
        }
        final CommitEntry commit = event.getCommitLog().getSelectedCommit();
        if (commit != null && commit.getKey() != null
            && (repository.getBranch() != null || !commit.getKey().equals(repository.getHeadCommit()))) {
            return commit.getKey();
        }
        return null;
    }

    // Add Branch: a new local branch at the graph's selected commit (HEAD without one), checked out if asked
    @NotNull
    private Action2 createAddBranch() {
        return create(BranchTexts.getAddBranchLabel(), ActionIds.branchAdd, event -> startPoint(event) != null, event -> {
            final CommitId commit = Check.notNull(startPoint(event));
            final TextInputDialog dialog = new TextInputDialog("stdBranchAdd", BranchTexts.getAddBranchLabel(),
                    "Add a branch at commit " + CommitLabels.format(commit), "Enter the name of the new branch.", "", false, false,
                    "Check out the new branch", BranchTexts.getAddBranchLabel(), reporter);
            dialog.show(result -> {
                if (result != AbstractInputDialog.OK) {
                    return;
                }
                final BranchRef2 branch = BranchRef2.of(BranchRef2.HEADS + dialog.getText().strip());
                final boolean checkout = dialog.isOptionSelected();
                runTask(BranchTexts.getAddBranchLabel(), event.getRepository(), (repository, context, output) -> {
                    repository.getBranches().createBranch(branch, new CommitTarget(commit), false, output);
                    if (checkout) {
                        repository.run(output, CancelToken.NONE, "checkout", branch.getShortName());
                    }
                });
            });
        });
    }

    // Add Tag: a tag at the graph's selected commit (HEAD without one); annotated when a message is typed
    @NotNull
    private Action2 createAddTag() {
        return create(BranchTexts.getAddTagLabel(), ActionIds.branchAddTag, event -> startPoint(event) != null, event -> {
            final CommitId commit = Check.notNull(startPoint(event));
            final TextInputDialog dialog = new TextInputDialog("stdTagAdd", BranchTexts.getAddTagLabel(),
                    "Add a tag at commit " + CommitLabels.format(commit), "Enter the name of the new tag.", "", false, false,
                    null, BranchTexts.getAddTagLabel(), reporter);
            dialog.show(result -> {
                if (result == AbstractInputDialog.OK) {
                    final String name = dialog.getText().strip();
                    runGit(BranchTexts.getAddTagLabel(), event.getRepository(), "tag", name, commit.toHexString());
                }
            });
        });
    }

    // Rename: the selected local branch, to the name typed
    @NotNull
    private Action2 createRename() {
        return create("Rename", ActionIds.branchRename, event -> isLocalBranch(findRef(event)), event -> {
            final BranchRef2 branch = Check.notNull(findRef(event));
            final TextInputDialog dialog = new TextInputDialog("stdBranchRename", "Rename", "Rename branch '" + branch.getShortName() + "'",
                    "Enter the new name of the branch.", branch.getShortName(), false, false, null, "Rename", reporter);
            dialog.show(result -> {
                if (result == AbstractInputDialog.OK) {
                    runGit("Rename", event.getRepository(), "branch", "-m", branch.getShortName(), dialog.getText().strip());
                }
            });
        });
    }

    // Delete: the selected local branch (not the current one) or tag, after asking
    @NotNull
    private Action2 createDelete() {
        return create("Delete", ActionIds.branchDelete, event -> {
            final BranchRef2 ref = findRef(event);
            return isLocalBranch(ref) || ref != null && ref.isTag();
        }, event -> {
            final BranchRef2 ref = Check.notNull(findRef(event));
            final ConversationRef repository = event.getRepository();
            if (ref.equals(repository.getBranch())) {
                ErrorDialogs.showError("stdBranchDeleteCurrent", "Delete", "The current branch '" + ref.getShortName() + "' can't be deleted.",
                                       "Check out another branch first.", false, reporter);
                return;
            }
            final String kind = ref.isTag() ? "tag" : "branch";
            new ConfirmDialog("stdBranchDelete", "Delete", "Delete " + kind + " '" + ref.getShortName() + "'?",
                              ref.isTag() ? "The tag is removed; its commit stays."
                                          : "Commits that only this branch contains can no longer be reached from a branch.",
                              "Delete", false, reporter).show(option -> {
                if (option != ConfirmDialog.CONFIRMED) {
                    return;
                }
                if (ref.isTag()) {
                    runGit("Delete", repository, "tag", "-d", ref.getShortName());
                } else {
                    runTask("Delete", repository, (client, context, output) -> client.getBranches().delete(ref, output));
                }
            });
        });
    }

    // Fast-Forward: the current branch to its tracked branch
    @NotNull
    private Action2 createFastForward() {
        return create("Fast-Forward", ActionIds.fastForward, event -> currentTracking(event) != null,
                      event -> runGit("Fast-Forward", event.getRepository(), "merge", "--ff-only", Check.notNull(currentTracking(event)).getName()));
    }

    // Set Tracked Branch: the selected local branch tracks the remote branch typed as REMOTE/BRANCH
    @NotNull
    private Action2 createSetTracking() {
        return create("Set Tracked Branch", ActionIds.branchSetTracking, event -> isLocalBranch(findRef(event)), event -> {
            final BranchRef2 branch = Check.notNull(findRef(event));
            final RefItem item = event.getRefs().getSelectedItem();
            final BranchRef2 tracked = item != null && item.getRef().equals(branch) ? item.getTrackingRef() : null;
            final String initial = tracked != null ? tracked.getShortName()
                    : event.getRepository().getRemotes().getAll().stream().findFirst().map(remote -> remote.getName() + "/" + branch.getShortName()).orElse("");
            final TextInputDialog dialog = new TextInputDialog("stdBranchSetTracking", "Set Tracked Branch",
                    "Set the branch that '" + branch.getShortName() + "' tracks", "Enter the remote branch as REMOTE/BRANCH.", initial,
                    false, false, null, "Set", reporter);
            dialog.show(result -> {
                if (result == AbstractInputDialog.OK) {
                    runGit("Set Tracked Branch", event.getRepository(), "branch", "--set-upstream-to=" + dialog.getText().strip(), branch.getShortName());
                }
            });
        });
    }

    // Reset Tracked Branch: the selected local branch tracks no branch any more
    @NotNull
    private Action2 createResetTracking() {
        return create("Reset Tracked Branch", ActionIds.branchResetTracking, event -> {
            final RefItem item = event.getRefs().getSelectedItem();
            return item != null && isLocalBranch(item.getRef()) && item.getTrackingRef() != null;
        }, event -> runGit("Reset Tracked Branch", event.getRepository(), "branch", "--unset-upstream",
                           Check.notNull(event.getRefs().getSelectedItem()).getRef().getShortName()));
    }

    // Rebase: the current branch onto the graph's selected commit (or the branch label clicked), after asking
    @NotNull
    private Action2 createRebase() {
        return create(RebaseTexts.getLabel(), ActionIds.rebaseHeadTo, event -> rebaseTarget(event) != null, event -> {
            final String target = Check.notNull(rebaseTarget(event));
            final BranchRef2 current = Check.notNull(event.getRepository().getBranch());
            new ConfirmDialog("stdRebase", RebaseTexts.getLabel(), "Rebase '" + current.getShortName() + "' onto " + target + "?",
                              "The commits of '" + current.getShortName() + "' that " + target + " lacks are applied on top of it.",
                              RebaseTexts.getLabel(), false, reporter).show(option -> {
                if (option == ConfirmDialog.CONFIRMED) {
                    final BranchSnapshot branch = event.getCommitLog().getBranch();
                    final CommitEntry commit = event.getCommitLog().getSelectedCommit();
                    runGit(RebaseTexts.getLabel(), event.getRepository(), "rebase",
                           branch != null ? branch.getRef().getName() : Check.notNull(commit).getKey().toHexString());
                }
            });
        });
    }

    @Nullable
    private static String rebaseTarget(@NotNull RepoEvent event) {
        final ConversationRef repository = event.getRepository();
        if (repository.getBranch() == null) {
            return null;
        }
        final BranchSnapshot branch = event.getCommitLog().getBranch();
        if (branch != null) {
            return branch.getRef().equals(repository.getBranch()) ? null : "'" + branch.getRef().getShortName() + "'";
        }
        final CommitEntry commit = event.getCommitLog().getSelectedCommit();
        return commit != null && commit.getKey() != null && !commit.getKey().equals(repository.getHeadCommit())
                ? "commit " + CommitLabels.format(commit.getKey()) : null;
    }

    // Reset: HEAD (the current branch) to the graph's selected commit, as far as the dialog's mode says (ResetCommand)
    @NotNull
    private Action2 createReset() {
        return create("Reset...", ActionIds.reset, event -> resetTarget(event) != null, event -> {
            final CommitId commit = Check.notNull(resetTarget(event));
            final BranchRef2 branch = event.getRepository().getBranch();
            final ResetDialog dialog = new ResetDialog("Reset " + (branch != null ? "'" + branch.getShortName() + "'" : "HEAD") + " to commit "
                                                       + CommitLabels.format(commit) + "?", reporter);
            dialog.show(result -> {
                if (result == BaseDialog.OK) {
                    final ResetMode mode = dialog.getMode();
                    runTask("Reset", event.getRepository(), (client, context, output) -> new ResetCommand(context, client.getConfig(), COMMAND)
                            .checkout(mode.isWorkspace(), output, new CommitIdRef(commit), mode, Action3.NONE));
                }
            });
        });
    }

    @Nullable
    private static CommitId resetTarget(@NotNull RepoEvent event) {
        final CommitEntry commit = event.getCommitLog().getSelectedCommit();
        return commit != null && commit.getKey() != null && !commit.getKey().equals(event.getRepository().getHeadCommit()) ? commit.getKey() : null;
    }

    // Cherry-Pick: the selected commits onto the current branch, oldest first
    @NotNull
    private Action2 createCherryPick() {
        return create(CherryPickTexts.getLabel(), ActionIds.cherryPick, event -> event.getRepository().getBranch() != null
                && !selectedCommits(event).isEmpty(), event -> {
            final List<String> arguments = new ArrayList<>(List.of("cherry-pick"));
            selectedCommits(event).reversed().forEach(commit -> arguments.add(commit.getKey().toHexString()));
            runGit(CherryPickTexts.getLabel(), event.getRepository(), arguments.toArray(new String[0]));
        });
    }

    // Revert: a new commit that undoes each selected commit, newest first
    @NotNull
    private Action2 createRevert() {
        return create("Revert", ActionIds.revert, event -> !selectedCommits(event).isEmpty(), event -> {
            final List<CommitEntry> commits = selectedCommits(event);
            new ConfirmDialog("stdRevert", "Revert", "Revert " + (commits.size() == 1 ? "commit " + CommitLabels.format(commits.getFirst().getKey())
                                                                                       : commits.size() + " commits") + "?",
                              "A new commit that undoes the changes is made for each.", "Revert", false, reporter).show(option -> {
                if (option == ConfirmDialog.CONFIRMED) {
                    final List<String> arguments = new ArrayList<>(List.of("revert", "--no-edit"));
                    commits.forEach(commit -> arguments.add(commit.getKey().toHexString()));
                    runGit("Revert", event.getRepository(), arguments.toArray(new String[0]));
                }
            });
        });
    }

    // Continue / Abort: the merge, rebase, cherry-pick or revert the repository is in (git's own command for it)
    @NotNull
    private Action2 createSequencerAction(@NotNull String text, @NotNull Event2 id, @NotNull String option) {
        return create(text, id, event -> {
            final String command = sequencerCommand(event.getRepository());
            return command != null && !(command.equals("bisect") && option.equals("--continue"));
        }, event -> {
            final String command = sequencerCommand(event.getRepository());
            if ("bisect".equals(command)) {
                // a bisection has nothing to continue; Abort ends it and checks out where it started
                if (option.equals("--abort")) {
                    runGit(text, event.getRepository(), "bisect", "reset");
                }
            } else if (command != null) {
                // no editor: the prepared message is taken as it is
                runGit(text, event.getRepository(), "-c", "core.editor=true", command, option);
            }
        });
    }

    @Nullable
    private static String sequencerCommand(@NotNull ConversationRef conversation) {
        final RebaseStateType state;
        try (Repository6 repository = Repository6.openDetached(conversation.getPath(), conversation.getContext())) {
            state = repository.getInProgressState();
        }
        if (state == null) {
            return null;
        }
        return switch (state) {
            case MERGING -> "merge";
            case REBASING_REBASING, REBASING_INTERACTIVE, REBASING_MERGE -> "rebase";
            case CHERRY_PICKING, CHERRY_PICKING_COMMITTED -> "cherry-pick";
            case BISECTING -> "bisect";
            default -> state.name().startsWith("REVERTING") ? "revert" : null;
        };
    }

    // Bisect: starts a bisection between the graph's two selected commits, the newer one bad and the older one good;
    // git then checks out the commit halfway between them
    @NotNull
    private Action2 createBisectStart() {
        return create("Bisect...", ActionIds.bisectStart, event -> selectedCommits(event).size() == 2 && !isBisecting(event.getRepository()), event -> {
            final List<CommitEntry> commits = selectedCommits(event);
            final CommitId bad = commits.getFirst().getKey();
            final CommitId good = commits.getLast().getKey();
            new ConfirmDialog("stdBisectStart", "Bisect", "Start bisecting between bad commit " + CommitLabels.format(bad) + " and good commit "
                                                          + CommitLabels.format(good) + "?",
                              "Git checks out commits between them one after another; mark each as good or bad until the first bad commit is found. Abort ends the bisection.",
                              "Start", false, reporter).show(option -> {
                if (option == ConfirmDialog.CONFIRMED) {
                    runGit("Bisect", event.getRepository(), "bisect", "start", bad.toHexString(), good.toHexString());
                }
            });
        });
    }

    // Good / Bad: marks the graph's selected commit (HEAD without one) during a bisection; shown only then
    @NotNull
    private Action2 createBisectMark(@NotNull String text, @NotNull Event2 id, @NotNull String mark) {
        final Action2 action = create(text, id, event -> {
            final boolean bisecting = isBisecting(event.getRepository());
            return bisecting && startPoint(event) != null;
        }, event -> runGit("Bisect", event.getRepository(), "bisect", mark, Check.notNull(startPoint(event)).toHexString()));
        stateProvider.addListener(() -> {
            final RepoEvent event = stateProvider.getEvent();
            action.setVisible(event != null && isBisecting(event.getRepository()));
        });
        return action;
    }

    private static boolean isBisecting(@NotNull ConversationRef conversation) {
        try (Repository6 repository = Repository6.openDetached(conversation.getPath(), conversation.getContext())) {
            return repository.getInProgressState() == RebaseStateType.BISECTING;
        }
    }

    @NotNull
    private Action2 createCopy(@NotNull String text, @NotNull Event2 id, @NotNull Function<RepoEvent, String> copied) {
        return create(text, id, event -> copied.apply(event) != null && !copied.apply(event).isEmpty(),
                      event -> app.copyText(copied.apply(event)));
    }

    // Copy SmartLink: a link that finds the graph's selected commit in a clone of the repository (its primary remote),
    // copied as the details pane's link is (SmartLinkCopier: first asks what the link may carry, unless told not to)
    @NotNull
    private Action2 createCopySmartLink() {
        return create("Copy SmartLink", ActionIds.copySmartLink, event -> event.getCommitLog().getSelectedCommit() != null
                && event.getCommitLog().getSelectedCommit().getKey() != null && SmartLink.hasRemotes(event.getRepository().getRemotes()), event -> {
            final CommitEntry commit = Check.notNull(event.getCommitLog().getSelectedCommit());
            final RepoModel model = event.getCommitLog().getModel();
            final RepoSettings settings = model != null ? model.getSettings() : null;
            SmartLinkCopier.copy(settings != null, settings, app.getPreferences(), reporter,
                                 options -> CommitDetails.formatSmartLink(Check.notNull(commit.getKey()), event.getRepository().getRemotes(),
                                                                          commit.getTitle(), options),
                                 link -> app.copyText((String) link));
        });
    }

    // Find Object: the commit a typed id (or its start), branch or tag names, revealed in the graph (all branches and
    // tags shown, as for a SmartLink); the program's message when the repository has none
    @NotNull
    private Action2 createFindObject() {
        return create("Find Object...", ActionIds.findObject, event -> true, event -> {
            final TextInputDialog dialog = new TextInputDialog("stdFindObject", "Find Object", "Find a commit",
                    "Enter a commit id (or its start), or the name of a branch or tag.", "", false, false, null, "Find", reporter);
            dialog.show(result -> {
                if (result != AbstractInputDialog.OK) {
                    return;
                }
                final String text = dialog.getText().strip();
                final ConversationRef repository = event.getRepository();
                final CommitId commit = findCommit(repository, text);
                if (commit == null) {
                    ErrorDialogs.showError("stdFindObjectMissing", "Find Object", "No commit '" + text + "' was found.",
                                           "Neither a branch, a tag nor a single commit id starts with it.", false, reporter);
                } else {
                    view.revealCommit(new Repository5(repository.getPath(), repository.getName()), commit);
                }
            });
        });
    }

    @Nullable
    private static CommitId findCommit(@NotNull ConversationRef conversation, @NotNull String text) {
        try (Repository6 repository = Repository6.openDetached(conversation.getPath(), conversation.getContext())) {
            for (String name : List.of(text, BranchRef2.HEADS + text, "refs/tags/" + text, "refs/remotes/" + text)) {
                if (name.startsWith("refs/") || name.equals("HEAD")) {
                    final CommitId commit = repository.resolveRevision(BranchRef2.of(name));
                    if (commit != null) {
                        return commit;
                    }
                }
            }
            return text.matches("[0-9a-fA-F]{4,}") ? Repository6.resolveCommit(text.toLowerCase(), repository) : null;
        } catch (RepositoryException e) {
            return null;
        }
    }

    // the branch label clicked in the graph, else the ref selected in the refs pane
    @Nullable
    private static BranchRef2 findRef(@NotNull RepoEvent event) {
        final BranchSnapshot branch = event.getCommitLog().getBranch();
        if (branch != null) {
            return branch.getRef();
        }
        final RefItem item = event.getRefs().getSelectedItem();
        return item != null ? item.getRef() : null;
    }

    private static boolean isLocalBranch(@Nullable BranchRef2 ref) {
        return ref != null && ref.isLocalBranch();
    }

    // where a new branch or tag starts: the graph's selected commit, else the commit of the ref selected in the refs pane
    // (a click there clears the graph's selection), else HEAD
    @Nullable
    private static CommitId startPoint(@NotNull RepoEvent event) {
        final CommitEntry commit = event.getCommitLog().getSelectedCommit();
        final RefItem item = event.getRefs().getSelectedItem();
        return commit != null && commit.getKey() != null ? commit.getKey()
                : item != null && item.getCommitId() != null ? item.getCommitId() : event.getRepository().getHeadCommit();
    }

    // the graph's selected commits, in row order (newest first)
    @NotNull
    private static List<CommitEntry> selectedCommits(@NotNull RepoEvent event) {
        final List<CommitEntry> commits = new ArrayList<>();
        for (GraphRow row : event.getCommitLog().getSelectedRows()) {
            final CommitEntry commit = row.getCommit();
            if (commit != null && commit.getKey() != null) {
                commits.add(commit);
            }
        }
        return commits;
    }

    // the branch the current branch tracks, as the refs pane lists it
    @Nullable
    private static BranchRef2 currentTracking(@NotNull RepoEvent event) {
        final BranchRef2 current = event.getRepository().getBranch();
        final HistoryUi graph = event.getCommitLog();
        final RepoModel model = graph.getModel();
        if (current == null || model == null) {
            return null;
        }
        for (Object item : model.getTracking().getBranches()) {
            if (item instanceof RefItem ref && ref.getRef().equals(current)) {
                return ref.getTrackingRef();
            }
        }
        return null;
    }

    @NotNull
    private Action2 create(@NotNull String text, @NotNull Event2 id, @NotNull Predicate<RepoEvent> enabled,
                           @NotNull java.util.function.Consumer<RepoEvent> perform) {
        return create(stateProvider, text, id, enabled, perform);
    }

    // an action on the shown tab's selection, enabled while a tab is shown and the test accepts its selection
    @NotNull
    static Action2 create(@NotNull StateProvider stateProvider, @NotNull String text, @NotNull Event2 id,
                          @NotNull Predicate<RepoEvent> enabled, @NotNull java.util.function.Consumer<RepoEvent> perform) {
        final Action2 action = new Action2(text) {
            @Override
            protected void execute() {
                final RepoEvent event = stateProvider.getEvent();
                if (event != null && enabled.test(event)) {
                    perform.accept(event);
                }
            }

            @Override
            protected boolean isEnabled() {
                final RepoEvent event = stateProvider.getEvent();
                return event != null && enabled.test(event);
            }
        };
        action.bindTo(id);
        return action;
    }

    interface GitWork {
        void run(@NotNull Repository7 repository, @NotNull GitContext context, @NotNull CommandOutput output) throws RepositoryException;
    }

    private void runGit(@NotNull String label, @NotNull ConversationRef repository, @NotNull String... arguments) {
        runTask(label, repository, (client, context, output) -> client.run(output, CancelToken.NONE, arguments));
    }

    // runs the work as a git task of the repository; then (also after a failure) the tab reads it again
    private void runTask(@NotNull String label, @NotNull ConversationRef repository, @NotNull GitWork work) {
        final GitContext context = new GitContext(app, app.getConfig().getGitSettings().getExecutableOrDefault(), repository, reporter);
        final Runnable refreshTab = refresh.get();
        context.getTaskRunner().run(new RepositoryTask(repository) {
            @Nullable
            @Override
            protected EdtTask execute(@NotNull TreeKey root, @NotNull Repository7 client, @NotNull ExecutionScope scope,
                                      @NotNull ProgressMonitor trace, @NotNull Action3 progress, @NotNull CancelToken cancel) throws RepositoryException {
                try {
                    work.run(client, context, scope.getOutput());
                } finally {
                    Cleanup.asyncExec(refreshTab, reporter);
                }
                return null;
            }
        }, new TaskLabel(label));
    }
}
