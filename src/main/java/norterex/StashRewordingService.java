/*
 * Rewrites stash messages, and optionally a fresh head commit's message, with text generated from
 * the commit's diff when the message carries the "@ai" marker. When the tab's selection changes,
 * initiate reads a StashRewordState on the task queue and then, back on the UI thread, stores it,
 * rebuilds the consent gate and compares it with the previous state. A moved head leads to
 * rewordCommit, and changed stashes or a changed head lead to rewordStashes; both do their work as
 * scheduled jobs off the UI thread and ask for a tab refresh on the UI thread when they finish.
 * pendingRewords, guarded by pendingLock, maps each stash commit to the RewordJob working on it,
 * so overlapping runs skip those stashes and late results from replaced jobs are dropped.
 */
package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as both the action handler and the commit-action provider registered with the
 * ExecutionContext.
 */
public class StashRewordingService implements ActionHandler, CommitActionProvider {
    static final Logger log = LoggerFactory.getLogger("norterex.ai.stashReworder");

    @NotNull
    private final RefreshQueue taskQueue;
    /**
     * Monitor for pendingRewords, which is touched both by scheduled work and by releasePending.
     */
    private final Object pendingLock;
    /**
     * Commit id to the RewordJob generating a message for it; entries are compared by identity
     * when results are collected.
     */
    private final Map pendingRewords;
    @NotNull
    final ExecutionContext context;
    /**
     * Last state given to initiate; it becomes the old state the next call compares against and is
     * only written on the UI thread.
     */
    @Nullable
    private StashRewordState state;
    /**
     * Rebuilt on each initiate that finds a repository and a prompt; stays null until then, which
     * keeps isEnabled false.
     */
    @Nullable
    RewordingGate rewordingGate;

    /**
     * Creates a reworder, registers it with {@code context} and returns it.
     */
    public static StashRewordingService attach(@NotNull ExecutionContext context) {
        StashRewordingService reworder = new StashRewordingService(context);
        context.register(reworder);
        return reworder;
    }

    /**
     * RepoControls' entry point: the tab's host refreshes the tab after a rewording, which the reworder reaches through
     * {@code context} (its refresh is the tab's).
     */
    public static StashRewordingService create(@NotNull RepoRefresher refresher, @NotNull ExecutionContext context) {
        return attach(context);
    }

    private StashRewordingService(@NotNull ExecutionContext context) {
        pendingLock = new Object();
        pendingRewords = new HashMap();
        this.context = context;
        taskQueue = new RefreshQueue(context.getDispatcher());
    }

    @Override
    @NotNull
    public Task createTask() {
        // A task is offered only when the current state has a repository and a reword prompt can
        // be resolved from its AI configuration; otherwise Task.NONE.
        ConversationRef cd = NullSafe.map(state, s -> {
            return s.root();
        });
        StashPrompt prompt = NullSafe.map(NullSafe.map(state, s -> {
            return s.getAiConfig();
        }), m -> {
            return findRewordPrompt(m);
        });
        if (cd == null || prompt == null) {
            return Task.NONE;
        }
        return new RewordTask(this);
    }

    public void initiate(@Nullable StashRewordState newState, @Nullable ApiKeyProvider apiKeyProvider, @NotNull ActionList2 actions, @NotNull String actionText) {
        Cleanup.assertEdt();
        StashRewordState oldState = this.state;
        // The state is replaced before the early returns, so even a call without an ApiKeyProvider
        // becomes the baseline for the next comparison.
        this.state = newState;
        if (newState == null || apiKeyProvider == null) {
            log.debug("Initiate: state == null || apiKeyProvider == null");
            return;
        }
        ConversationRef cd = NullSafe.map(newState, s -> {
            return s.root();
        });
        StashPrompt prompt = findRewordPrompt(newState.getAiConfig());
        if (cd == null || prompt == null) {
            return;
        }
        // The gate is built from the prompt's model before the enabled check, because isEnabled
        // reads its consent state.
        rewordingGate = new RewordingGate(cd, prompt.getModel(), this.context.getAiSettings());
        if (!isEnabled()) {
            log.debug("Initiate: !enabled");
            return;
        }
        CommitId newHead = newState.root().getHeadCommit();
        CommitId oldHead = NullSafe.map(oldState, s2 -> {
            return s2.root().getHeadCommit();
        });
        // A commit reword needs both heads known and different; on the first call oldState is
        // null, so oldHead is null and no commit is reworded.
        if (oldHead != null && newHead != null && !oldHead.equals(newHead)) {
            rewordCommit(newState, oldHead, newHead, apiKeyProvider);
        }
        // With no previous state the old list is empty, so the first call proceeds whenever the
        // new head is known or any stash exists; Objects.equals compares the lists element by
        // element.
        List oldStashes = oldState != null ? oldState.getStashes() : List.of();
        List newStashes = newState.getStashes();
        if (Objects.equals(oldStashes, newStashes) && Objects.equals(oldHead, newHead)) {
            log.debug("Initiate: stashes unchanged");
            return;
        }
        log.debug("Initiate: Starting to reword stashes (" + newStashes.size() + " stashes overall)");
        rewordStashes(newState, prompt, apiKeyProvider);
    }

    @Override
    public void describeState(@NotNull ActionList2 actions, @NotNull String actionText) {
        if (!this.context.getAiSettings().isDisabled()) {
            actions.record(actionText + "stashRewording");
        }
    }

    @Override
    public void handleEvent(@NotNull ActionSink sink) {
    }

    @Nullable
    private StashPrompt findRewordPrompt(@NotNull AiConfigEntry config) {
        StashPrompt rewordPrompt = config.getRewordPrompt();
        if (rewordPrompt != null) {
            return rewordPrompt;
        }
        log.debug("Initiate: no explicit stash rewording prompt");
        PromptConfig promptConfig = PromptResolver.resolve(config, this.context.getAiSettings());
        if (promptConfig == null) {
            log.debug("Initiate: no stash rewording prompt at all");
            return null;
        }
        return StashPrompt.from(promptConfig);
    }

    final boolean isEnabled() {
        return !this.context.getAiSettings().isDisabled() && this.rewordingGate != null && this.rewordingGate.getState() != ConsentState.denied;
    }

    /**
     * Generates new messages for all stashes whose subject ends with "@ai" and writes them back.
     */
    private void rewordStashes(@NotNull StashRewordState newState, @NotNull StashPrompt prompt, @NotNull ApiKeyProvider apiKeyProvider) {
        // Submitted with respectScheduleGate true, so it is queued even while the task queue is
        // busy.
        scheduleRefresh(() -> {
            ConversationRef cd = newState.root();
            List<StashEntry> pending = new ArrayList<>();
            // Selection happens under the lock so that a stash already held by a running job is
            // skipped rather than reworded twice; only subjects ending exactly in "@ai" qualify.
            synchronized (this.pendingLock) {
                for (StashEntry entry : newState.getStashes()) {
                    CommitId commitId = entry.getId();
                    if (this.pendingRewords.get(commitId) != null) {
                        log.debug("Initiate: : Commit " + commitId + ": pending");
                    } else if (!entry.getSubject().endsWith("@ai")) {
                        continue;
                    } else {
                        pending.add(entry);
                    }
                }
                if (pending.isEmpty()) {
                    return;
                }
            }
            List<RewordJob> rewordJobs = new ArrayList<>();
            try (Repository7 repo = this.context.openRepository(cd)) {
                for (StashEntry entry2 : pending) {
                    // The prompt's diff and token limits bound the diff; composeDiffMessage
                    // returns null when they are exceeded.
                    int diffLimit = prompt.getDiffLimit();
                    Integer tokenLimit = prompt.getTokenLimit();
                    CommitId commitId2 = entry2.getId();
                    String message = composeDiffMessage(repo.getConfig().getRepository().readTree(commitId2), repo, commitId2, diffLimit, tokenLimit);
                    if (message == null) {
                        log.info("Compose: Commit " + commitId2 + ": diff too large (limit is " + diffLimit + ")");
                        // String.replace swaps every "@ai", so "tmp @ai" becomes "tmp <diff too
                        // large>"; the subject then no longer ends with the marker and is not
                        // picked up again.
                        repo.getStashWriter().write(commitId2, entry2.getSubject().replace("@ai", "<diff too large>"), CommandOutput.NULL);
                    } else {
                        RewordJob job = new RewordJob(cd, commitId2, entry2.getSubject(), message, prompt, apiKeyProvider, this.context, "Compose: ", "stash");
                        log.info("Compose: Starting stash message generation for " + commitId2.toHexString());
                        rewordJobs.add(job);
                        synchronized (this.pendingLock) {
                            // Registering the job right away makes a concurrent run skip this
                            // stash even before its thread starts.
                            this.pendingRewords.put(commitId2, job);
                        }
                    }
                }
            } catch (RepositoryException e3) {
                // Jobs registered so far are released before the error is rethrown, so a later run
                // can retry those stashes.
                releasePending(rewordJobs);
                throw new IOException(e3);
            }
            // All selected stashes were too large; their messages were still rewritten, so the tab
            // is refreshed anyway.
            if (rewordJobs.isEmpty()) {
                this.context.getEdtExecutor().execute(() -> {
                    this.context.refresh(cd);
                });
                return;
            }
            this.context.updateProgress(true, DisplayHelper.format("Rewording " + rewordJobs.size() + " stashes"), this);
            try {
                List<Thread> jobThreads = new ArrayList<>();
                for (RewordJob job2 : rewordJobs) {
                    // Each job runs on its own virtual thread, so all stashes are processed at
                    // once.
                    jobThreads.add(Thread.ofVirtual().start(job2));
                }
                for (Thread jobThread : jobThreads) {
                    try {
                        // Each join waits at most 60 seconds and the loop moves on even if the
                        // thread is still running; results are read as they stand afterwards.
                        jobThread.join(60000);
                    } catch (InterruptedException ex) {
                        throw new IOException(ex);
                    }
                }
                List<RepoAction> repoActions = new ArrayList<>();
                boolean z = false;
                synchronized (this.pendingLock) {
                    for (RewordJob job3 : rewordJobs) {
                        CommitId commitId3 = job3.commitId;
                        // Results count only if the map still holds this very job for the commit;
                        // removing it here also releases the entry.
                        if (this.pendingRewords.remove(commitId3) != job3) {
                            log.info(job3.prefix + "Dropping results, as Runnable isn't actual anymore");
                        } else {
                            String generated = job3.generated;
                            if (generated == null) {
                                log.warn(job3.prefix + "No message has been generated");
                            } else {
                                String subject = job3.subject;
                                Check.isTrue(subject.endsWith("@ai"));
                                // Only the trailing marker is stripped: subject "wip @ai" with
                                // generated "Add parser" becomes "wip Add parser".
                                String message2 = subject.substring(0, subject.length() - "@ai".length()) + generated;
                                // Writes are collected as actions and applied after the lock is
                                // released, on a second repository handle.
                                repoActions.add(repo2 -> {
                                    log.info(job3.prefix + "Reword stash " + commitId3);
                                    repo2.getStashWriter().write(commitId3, message2, CommandOutput.NULL);
                                    return true;
                                });
                            }
                        }
                    }
                    log.info("Compose: : " + this.pendingRewords.size() + " pending commits remain");
                }
                try (Repository7 repo2 = this.context.openRepository(cd)) {
                    for (RepoAction action : repoActions) {
                        // Each action returns true, so the refresh below runs whenever at least
                        // one stash was rewritten.
                        z |= ((Boolean) action.apply(repo2)).booleanValue();
                    }
                } catch (RepositoryException e) {
                    throw new IOException(e);
                }
                if (z) {
                    this.context.getEdtExecutor().execute(() -> {
                        this.context.refresh(cd);
                    });
                }
            } finally {
                // Cleanup runs even after a failure: remaining pending entries are released, only
                // the first job error is reported, and the progress indicator is cleared.
                releasePending(rewordJobs);
                for (RewordJob rewordJob : rewordJobs) {
                    String error = rewordJob.error;
                    if (error != null) {
                        this.context.reportFailure(error, this);
                        break;
                    }
                }
                this.context.updateProgress(false, null, this);
            }
        }, true);
    }

    /**
     * With commit rewording on, a new commit on the current branch (the head's child) whose message has the marker "@ai"
     * gets a message generated from its diff, one that starts with "WIP" an AI-generated work-in-progress message after it;
     * the commit is amended while it is still the head.
     */
    private void rewordCommit(@NotNull StashRewordState newState, @NotNull CommitId oldHead, @NotNull CommitId newHead, @NotNull ApiKeyProvider apiKeyProvider) {
        // Commit rewording uses the general prompt resolved from the configuration, not the stash
        // reword prompt, and needs the commit-message rewording setting turned on.
        PromptConfig config = PromptResolver.resolve(newState.getAiConfig(), this.context.getAiSettings());
        if (!this.context.getAiSettings().isCommitMessageRewording() || config == null) {
            return;
        }
        StashPrompt prompt = StashPrompt.from(config);
        scheduleRefresh(() -> {
            ConversationRef cd = newState.root();
            RewordJob job;
            try (Repository7 repo = this.context.openRepository(cd)) {
                // The format prints the parent hashes on the first line and the raw body after it;
                // splitting at the first newline separates them.
                String[] commit = repo.run(CommandOutput.NULL, CancelToken.NONE, "log", "-1", "--format=%P%n%B", newHead.toHexString()).split("\n", 2);
                String message = commit.length > 1 ? commit[1].strip() : "";
                // Proceeds only when the new head's single parent is the old head (a merge lists
                // two hashes and fails the comparison) and the message contains "@ai" or starts
                // with "WIP".
                if (!commit[0].strip().equals(oldHead.toHexString()) || !message.contains("@ai") && !message.startsWith("WIP")) {
                    return;
                }
                String diff = composeDiffMessage(repo.getConfig().getRepository().readTree(newHead), repo, newHead, prompt.getDiffLimit(), prompt.getTokenLimit());
                if (diff == null) {
                    log.info("Reword: Commit " + newHead + ": diff too large");
                    return;
                }
                job = new RewordJob(cd, newHead, message, diff, prompt, apiKeyProvider, this.context, "Reword: ", "commit");
            } catch (RepositoryException e) {
                throw new IOException(e);
            }
            // The job runs on this worker thread, unlike stash jobs, which get their own threads.
            job.run();
            if (job.error != null || job.generated == null) {
                this.context.reportFailure(job.error != null ? job.error : "No message has been generated.", this);
                return;
            }
            // A message with "@ai" is replaced entirely by the generated text; a message that only
            // started with "WIP" gets "WIP: " plus the generated text.
            String reworded = job.subject.contains("@ai") ? job.generated : "WIP: " + job.generated;
            try (Repository7 repo = this.context.openRepository(cd)) {
                // The head is checked again after generation so that a commit made meanwhile is
                // not amended.
                if (!repo.run(CommandOutput.NULL, CancelToken.NONE, "rev-parse", "HEAD").strip().equals(newHead.toHexString())) {
                    log.info("Reword: Commit " + newHead + " is no longer the head");
                    return;
                }
                // Amends only the head's message, and --no-verify skips the commit hooks.
                repo.run(CommandOutput.NULL, CancelToken.NONE, "commit", "--amend", "--only", "--no-verify", "-m", reworded);
            } catch (RepositoryException e) {
                throw new IOException(e);
            }
            this.context.getEdtExecutor().execute(() -> this.context.refresh(cd));
        }, true);
    }

    private void scheduleRefresh(@NotNull Work work, boolean respectScheduleGate) {
        Cleanup.assertEdt();
        // Work is dropped only when the queue is busy and the caller does not respect the gate;
        // both callers here pass true, so their work is always queued.
        if (this.taskQueue.isBusy() && !respectScheduleGate) {
            return;
        }
        this.taskQueue.submit(new ScheduleRefresh(this, work));
    }

    private void releasePending(@NotNull List<RewordJob> jobs) {
        synchronized (this.pendingLock) {
            for (RewordJob job : jobs) {
                // Two-argument remove deletes the entry only while it maps to this job, so an
                // entry held by a newer job for the same commit survives.
                this.pendingRewords.remove(job.commitId, job);
            }
        }
    }

    /**
     * Returns the stash diff (including the untracked-files commit, if any), or {@code null} if
     * it exceeds {@code diffLimit}.
     */
    @Nullable
    private static String composeDiffMessage(Commit2 commit1, Repository7 repo, CommitId commitId, int diffLimit, @Nullable Integer tokenLimit) throws RepositoryException {
        List parents = commit1.getParents();
        Repository7 renames1 = repo;
        // The stash commit is diffed against its first parent, or against nothing if it has no
        // parents.
        byte[] diffBytes = CommitActionProvider.computeDiff(commitId, commit1.getParentCount() > 0 ? (CommitId) parents.getFirst() : null, null, diffLimit, tokenLimit, renames1);
        if (diffBytes == null) {
            return null;
        }
        String message = new String(diffBytes, StandardCharsets.UTF_8);
        // A stash with three parents has a third commit holding untracked files; any other parent
        // count returns the main diff alone.
        if (parents.size() != 3) {
            return message;
        }
        CommitId id3 = (CommitId) parents.get(2);
        // The untracked-files commit must be a root commit; otherwise the stash layout is rejected
        // with an exception.
        if (repo.getConfig().getRepository().readTree(id3).getParents().size() != 0) {
            throw new RepositoryException("Invalid stash structure -- unexpected third parent");
        }
        byte[] bytes = CommitActionProvider.computeDiff(id3, null, null, diffLimit, tokenLimit, renames1);
        // The limit applies to the combined size: with diffLimit 1000, a 700-byte diff plus a
        // 400-byte untracked diff gives null.
        if (bytes == null || diffBytes.length + bytes.length > diffLimit) {
            return null;
        }
        String diff3 = new String(bytes, StandardCharsets.UTF_8);
        // A newline is inserted only when the first diff does not already end with one.
        return message + (message.endsWith("\n") ? "" : "\n") + diff3;
    }

    @Override
    public void initiate(@Nullable RewordState newState, @Nullable ApiKeyProvider apiKeyProvider, @NotNull ActionList2 actions, @NotNull String actionText) {
        // Delegates to the typed overload; a RewordState that is not a StashRewordState makes the
        // cast throw ClassCastException.
        initiate((StashRewordState) newState, apiKeyProvider, actions, actionText);
    }

    /**
     * The tab's selection changed: reads the stashes and the AI configuration off the UI
     * thread, then starts the rewording with the API keys of the AI settings.
     */
    @Override
    public void initiate(@Nullable RevealTarget target) {
        Cleanup.assertEdt();
        if (target == null) {
            // No target clears the state through the typed initiate, which stores null and
            // returns.
            initiate((StashRewordState) null, null, new ActionList2(), "");
            return;
        }
        ConversationRef cd = target.getRepository();
        // Reading the stashes is queued off the UI thread; the named task is what the queue
        // reports while busy.
        this.taskQueue.submit(new QueuedTask() {
            @Override
            public String getName() {
                return "Reading stashes";
            }

            @Override
            public void run(@NotNull CancelToken token) {
                StashRewordState newState;
                try (Repository7 repo = context.openRepository(cd)) {
                    newState = StashRewordState.read(cd, repo, token);
                } catch (RepositoryException e) {
                    // A read failure is logged and the previous state is kept unchanged.
                    log.warn("Initiate: can't read the stashes", e);
                    return;
                }
                // Back on the UI thread, initiate runs with a fresh ApiKeyProvider created from
                // the current AI settings.
                context.getEdtExecutor().execute(() -> initiate(newState, ApiKeyProviders.create(context.getAiSettings()), new ActionList2(), ""));
            }
        });
    }
}
