/*
 * Carries out each Git-Flow step by building a git argument list and running it through the
 * repository's run method, reading the git config through the same repository. The settings supply
 * the develop and master branch names that init, isBranchPresent and finishBranch use. Only
 * mergeBranch passes on a caller's cancel token; every other command runs with CancelToken.NONE.
 * In init the config is written before the develop branch is created. Where a remote is not given,
 * startBranch, finishBranch and publishBranch push to "origin".
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The git operations Git-Flow's steps are made of, run with the git executable in one repository. */
final class GitFlowRepository implements GitFlowOperations {
    /**
     * Every git command and every config read in this class goes through this repository.
     */
    @NotNull
    private final Repository7 repository;
    /**
     * Source of the develop branch name and the master branch name (getDefaultStartPoint).
     */
    @NotNull
    private final GitFlowSettings settings;

    GitFlowRepository(@NotNull Repository7 repository, @NotNull GitFlowSettings settings) {
        this.repository = repository;
        this.settings = settings;
    }

    @Override
    public Config2 getConfiguration() {
        return repository.getConfig();
    }

    /** Whether the develop branch is there. */
    @Override
    public boolean isBranchPresent() {
        // Only the local branch counts; a develop branch that exists only on a remote gives false.
        return repository.getConfig().resolveRevision(BranchRef2.forLocalBranch(settings.getDevelopBranchName())) != null;
    }

    @Override
    public boolean isInitialized() throws RepositoryException {
        // True once gitflow.branch.develop is in the config; the other gitflow keys fall back to
        // their defaults inside GitFlowSettings.of.
        return GitFlowSettings.of(repository.getConfig()) != null;
    }

    /** Whether a merge, rebase, cherry-pick or revert is under way. */
    @Override
    public boolean isRunning() {
        RebaseStateType state = repository.getConfig().getRepositoryState();
        // A null state counts as idle, and so does an ongoing bisect; any other state blocks the
        // operations that check this.
        return state != null && state != RebaseStateType.BISECTING;
    }

    @Override
    public void init(boolean createMissingDevelopBranch, @NotNull CommandOutput commandOutput) throws RepositoryException {
        GitFlowSettings.applyConfig(settings, getConfiguration());
        // isBranchPresent uses the develop name from these settings, which the line above has just
        // written, so the check and the created branch use the same name; --no-track leaves the
        // new branch without an upstream.
        if (createMissingDevelopBranch && !isBranchPresent()) {
            repository.run(commandOutput, CancelToken.NONE, "branch", "--no-track", settings.getDevelopBranchName(),
                           settings.getDefaultStartPoint());
        }
    }

    /** Fetches each branch of the set from the remote it is kept with. */
    @Override
    public void updateBranchSet(@NotNull BranchSet branchSet, @NotNull CommandOutput commandOutput, @NotNull Action3 planHook)
            throws RepositoryException {
        for (BranchRef2 branch : branchSet.branches()) {
            RemoteInfo remote = branch.getRemoteInfo();
            // A remote branch is fetched from its own remote; a local branch uses
            // branch.<name>.remote, and a missing value or "." (the repository itself) means there
            // is nothing to fetch, so the branch is skipped.
            String remoteName = remote != null ? remote.getName()
                                               : getConfiguration().getRepository().getConfig().getString("branch", branch.getShortName(), "remote");
            if (remoteName != null && !remoteName.equals(".")) {
                planHook.setText("Fetching '" + branch.getBaseName() + "' from '" + remoteName + "'");
                repository.run(commandOutput, CancelToken.NONE, "fetch", remoteName, branch.getBaseName());
            }
        }
    }

    /** Creates the branch at HEAD and checks it out; a public one is pushed and tracked, a tag message tags its start. */
    @Override
    public void startBranch(@NotNull Commitish branch, @Nullable String tagMessage, boolean isPublic, boolean force,
                            @NotNull ProgressMonitor progressMonitor, @NotNull CommandOutput commandOutput, Action3 planHook)
            throws RepositoryException {
        String name = shortName(branch);
        // The branch is created at the current HEAD, so the start point must already be checked
        // out; -B resets an existing branch of that name, while -b fails on one.
        repository.run(commandOutput, CancelToken.NONE, "checkout", force ? "-B" : "-b", name);
        if (tagMessage != null) {
            // The start tag is the branch name plus "-start", e.g. "feature/x-start", and is
            // annotated with the message.
            repository.run(commandOutput, CancelToken.NONE, "tag", "-a", "-m", tagMessage, name + "-start", name);
        }
        if (isPublic) {
            repository.run(commandOutput, CancelToken.NONE, "push", "--set-upstream", "origin", name);
        }
    }

    /** Runs the git command of that name as the given person (author and committer). */
    @Override
    public void runCommand(@NotNull String name, @Nullable CommandArgs args, @NotNull CommandOutput commandOutput, Action3 planHook)
            throws RepositoryException {
        List<String> command = new ArrayList<>();
        // The identity is used only when both name and email are set; as -c options placed before
        // the subcommand, it applies to this one run only.
        if (args != null && args.getName() != null && args.getEmail() != null) {
            command.addAll(List.of("-c", "user.name=" + args.getName(), "-c", "user.email=" + args.getEmail()));
        }
        command.add(name);
        // planHook may be null here, unlike in the other methods.
        if (planHook != null) {
            planHook.setText("git " + name);
        }
        repository.run(commandOutput, CancelToken.NONE, command.toArray(new String[0]));
    }

    /** Merges the branch into the target's branches (master tagged with the message, if one is given), then deletes it. */
    @Override
    public void finishBranch(@NotNull Commitish branch, boolean isRemote, @NotNull FinishTarget target, @Nullable String tagMessage,
                             @NotNull CommandOutput commandOutput) throws RepositoryException {
        String name = shortName(branch);
        // Master is merged first, so when both targets are set, the tag lands on the master merge.
        // The tag name is the part after the last '/': "release/1.2" gives "1.2", and a name
        // without '/' gives the whole name (-1 + 1 = 0).
        if (target.master()) {
            String master = settings.getDefaultStartPoint();
            repository.run(commandOutput, CancelToken.NONE, "checkout", master);
            repository.run(commandOutput, CancelToken.NONE, "merge", "--no-ff", "--no-edit", name);
            if (tagMessage != null) {
                repository.run(commandOutput, CancelToken.NONE, "tag", "-a", "-m", tagMessage, name.substring(name.lastIndexOf('/') + 1));
            }
        }
        if (target.develop()) {
            repository.run(commandOutput, CancelToken.NONE, "checkout", settings.getDevelopBranchName());
            repository.run(commandOutput, CancelToken.NONE, "merge", "--no-ff", "--no-edit", name);
        }
        // git's -d deletes only a branch that is merged into HEAD or its upstream, and HEAD is now
        // the last branch checked out above.
        repository.run(commandOutput, CancelToken.NONE, "branch", "-d", name);
        if (isRemote) {
            repository.run(commandOutput, CancelToken.NONE, "push", "origin", "--delete", name);
        }
    }

    /** Checks out a local branch; a remote branch as a new local branch that tracks it. */
    @Override
    public void checkoutBranch(@NotNull Commitish branch, @NotNull CommandOutput commandOutput) throws RepositoryException {
        if (branch instanceof BranchRef2 ref && ref.isRemoteBranch()) {
            // git names the new local branch after the remote one without the remote:
            // "origin/feature/x" becomes "feature/x", with that remote branch as its upstream.
            repository.run(commandOutput, CancelToken.NONE, "checkout", "--track", ref.getShortName());
        } else {
            repository.run(commandOutput, CancelToken.NONE, "checkout", shortName(branch));
        }
    }

    /**
     * Merges a branch (or a commit) into another; from a remote branch only fast-forward. A branch that isn't checked out
     * is moved without a checkout, fast-forward only.
     */
    @Override
    public void mergeBranch(@Nullable Commitish from, @Nullable CommitId commit, @NotNull Commitish to, boolean isRemote,
                            @NotNull CommandOutput commandOutput, @NotNull Action3 planHook, @NotNull CancelToken cancelToken)
            throws RepositoryException {
        // A commit id takes precedence over from, so from may be null only when a commit is given.
        String source = commit != null ? commit.toHexString() : shortName(Check.notNull(from));
        String target = shortName(to);
        planHook.setText("Merging '" + source + "' into '" + target + "'");
        BranchRef2 head = repository.getHeadBranch();
        // When the target is checked out, a real merge runs: fast-forward only from a remote,
        // otherwise it may create a merge commit without opening an editor.
        if (head != null && head.getShortName().equals(target)) {
            repository.run(commandOutput, cancelToken, "merge", isRemote ? "--ff-only" : "--no-edit", source);
        } else {
            // Fetching from "." into refs/heads/<target> moves a branch that isn't checked out;
            // without a leading '+', git rejects anything but a fast-forward.
            repository.run(commandOutput, cancelToken, "fetch", ".", source + ":" + BranchRef2.forLocalBranch(target).getName());
        }
    }

    @Override
    public void publishBranch(@NotNull BranchRef2 localBranch, @Nullable Commitish remoteBranch, boolean isMaintainer,
                              @NotNull CommandOutput commandOutput) throws RepositoryException {
        // With no remote branch given, the target is the same short name on "origin".
        BranchRef2 remote = remoteBranch instanceof BranchRef2 ref ? ref : BranchRef2.createRemote("origin", localBranch.getShortName());
        String remoteName = remote.getRemoteInfo() != null ? remote.getRemoteInfo().getName() : "origin";
        List<String> command = new ArrayList<>(List.of("push", "--set-upstream"));
        if (isMaintainer) {
            // A maintainer's push may overwrite the remote branch, but only if that branch still
            // matches what was last fetched.
            command.add("--force-with-lease");
        }
        command.add(remoteName);
        // The refspec pushes the local branch under the remote branch's own base name, so the two
        // names may differ.
        command.add(localBranch.getShortName() + ":" + BranchRef2.HEADS + remote.getBaseName());
        repository.run(commandOutput, CancelToken.NONE, command.toArray(new String[0]));
    }

    /** Deletes a local branch, or a remote branch on its remote. */
    @Override
    public void deleteBranch(@NotNull BranchRef2 branch, @NotNull CommandOutput commandOutput) throws RepositoryException {
        RemoteInfo remote = branch.getRemoteInfo();
        if (remote != null) {
            // A remote branch is removed by pushing a delete to its remote; a local one is removed
            // with -D, even if it is unmerged.
            repository.run(commandOutput, CancelToken.NONE, "push", remote.getName(), "--delete", branch.getBaseName());
        } else {
            repository.run(commandOutput, CancelToken.NONE, "branch", "-D", branch.getShortName());
        }
    }

    @Override
    public void tagBranch(@NotNull String id, @NotNull Commitish branch, boolean replaceExisting, @Nullable String message,
                          @NotNull CommandOutput commandOutput) throws RepositoryException {
        List<String> command = new ArrayList<>(List.of("tag"));
        // -f replaces an existing tag of that id; a message makes the tag annotated, otherwise it
        // is a lightweight tag.
        if (replaceExisting) {
            command.add("-f");
        }
        if (message != null) {
            command.addAll(List.of("-a", "-m", message));
        }
        command.add(id);
        command.add(shortName(branch));
        repository.run(commandOutput, CancelToken.NONE, command.toArray(new String[0]));
    }

    /** Renames a local branch; the message goes into the renamed branch's reflog. */
    @Override
    public void renameBranchWithMessage(@NotNull BranchRef2 fromBranch, @NotNull BranchRef2 toBranch, @Nullable String message,
                                        @NotNull CommandOutput commandOutput) throws RepositoryException {
        repository.run(commandOutput, CancelToken.NONE, "branch", "-m", fromBranch.getShortName(), toBranch.getShortName());
        if (message != null) {
            // This runs after the rename because the ref must already exist under its new name;
            // setting the ref to its own value changes no commit and only adds a reflog entry with
            // the message.
            repository.run(commandOutput, CancelToken.NONE, "update-ref", "--create-reflog", "-m", message, toBranch.getName(), toBranch.getName());
        }
    }

    @Override
    public void renameBranch(@NotNull BranchRef2 fromBranch, @NotNull BranchRef2 toBranch, @NotNull CommandOutput commandOutput)
            throws RepositoryException {
        // A null message means no extra reflog entry is written.
        renameBranchWithMessage(fromBranch, toBranch, null, commandOutput);
    }

    /** Runs the plan; a failure is shown to the user if asked (and given up), else handed on. */
    @Override
    public void runPlan(@NotNull BranchPlan plan, @NotNull String name, boolean report, @NotNull CommandOutput commandOutput,
                        @NotNull Action3 planHook, @NotNull MergeParams params, @NotNull ErrorReporter errorReporter)
            throws RepositoryException {
        planHook.setText(name);
        // The hook shows the plan's name before the plan runs.
        try {
            plan.run(commandOutput, planHook);
        } catch (RepositoryException ex) {
            if (!report) {
                throw ex;
            }
            // A reported failure keeps the cause and user details and prefixes the message with
            // the plan's name; otherwise the original exception is rethrown unchanged.
            throw new RepositoryException(ex, name + " failed: " + ex.getMessage(), ex.getUserDetails());
        }
    }

    @Override
    public void reportProgress(@NotNull ProgressMonitor progressMonitor, @NotNull CommandOutput commandOutput) throws RepositoryException {
        // Progress here only flushes the command output.
        commandOutput.flush();
    }

    @NotNull
    private static String shortName(@NotNull Commitish branch) {
        // A branch gives its short name (e.g. "feature/x", as git commands take it); any other
        // commitish gives its own name.
        return branch instanceof BranchRef2 ref ? ref.getShortName() : branch.getName();
    }
}
