/*
 * Opens ModelRepository on real git work trees built with GitFixture and follows the models it
 * publishes. open wires it up the way a tab does, with an AppContext, a FileMonitor2 on the work
 * tree and a WorktreeManager, and every model that is loaded or refreshed goes into latest. await
 * then pumps the SWT event loop until latest meets a condition, failing after 20 seconds. The
 * first test lets git changes reach the model through the file monitor. The second applies a
 * refresh step to an older model and checks that its pull requests land on the branches of the
 * refreshed model. stopUi disposes the repository, then stops the monitor, then disposes the
 * display.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

class ModelRepositoryTest {
    @TempDir
    Path temp;

    private Display display;
    private FileMonitor2 monitor;
    private ModelRepository repository;
    /**
     * Written by the repository's listener and initializer and read in await's loop; volatile
     * makes a write from another thread visible there.
     */
    private volatile RepoModel latest;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
    }

    @AfterEach
    void stopUi() {
        // The null checks cover a test that fails before open has created these.
        if (repository != null) {
            repository.dispose();
        }
        if (monitor != null) {
            monitor.stop();
        }
        display.dispose();
    }

    @Test
    void refreshesTheModelWhenGitCommitsAndBranchesInTheWorkTree() throws Exception {
        // toRealPath resolves symbolic links in the temp directory, so the work tree path is
        // canonical.
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        commit(work, "A", "a.txt", "a");
        CommitId a = id(work, "HEAD");

        open(work);
        // Non-null refs mark a finished load.
        RepoModel loaded = await(model -> model.getRefs() != null);
        assertEquals(a, loaded.getRepoInfo().getHeadCommit());
        assertNotNull(loaded.getGraph().getNode(a));
        assertFalse(loaded.getRefs().hasLocalChanges());
        assertTrue(repository.isWatching());

        // git commits and branches in the work tree; the file monitor makes the model refresh
        commit(work, "B", "b.txt", "b");
        // The annotated tag object and the notes commit below are new objects, yet the graph check
        // expects neither to add a node.
        git(work, "tag", "-a", "v1", "-m", "annotated: no row of its own");
        git(work, "notes", "add", "-m", "a note: its notes commit gets no row either", "HEAD");
        git(work, "branch", "feature");
        CommitId b = id(work, "HEAD");
        // Refreshes can arrive as several models, so the wait needs both the new HEAD and the new
        // feature branch in the same model.
        RepoModel refreshed = await(model -> model.getRepoInfo() != null && b.equals(model.getRepoInfo().getHeadCommit())
                                             && model.getUiState().findBranch(BranchRef2.forLocalBranch("feature")) != null);
        // Only the two real commits appear, newest first.
        assertEquals(List.of(b, a), refreshed.getGraph().getSortedNodes().stream().map(CommitEntry::getCommitId).toList());
        assertEquals(b, refreshed.getUiState().getCurrentBranch().getCommitId());

        // Changing a tracked file without committing it must show up as local changes through the
        // monitor.
        Files.writeString(work.resolve("a.txt"), "changed");
        assertTrue(await(model -> model.getRefs() != null && model.getRefs().hasLocalChanges()).getRefs().hasLocalChanges());
    }

    @Test
    void aStepFinishingOnAnOlderModelGoesIntoTheRefreshedOneWithThePullRequestsOnItsBranches() throws Exception {
        AzurePullRequestsTest.startStandIn();
        String origin = System.getProperty("azure.orgUrl") + "org/step/_git/repo";
        // For example, ".../org/step/_git/repo" becomes
        // ".../org/step/_apis/git/repositories/repo/pullrequests".
        String pullRequests = origin.replace("_git/repo", "_apis/git/repositories/repo/pullrequests");
        AzurePullRequestsTest.send(pullRequests, "POST", "{\"sourceRefName\":\"refs/heads/feature\",\"targetRefName\":\"refs/heads/main\",\"title\":\"One\"}");
        Path work = GitFixture.init(temp.toRealPath(), "repo");
        commit(work, "A", "a.txt", "a");
        git(work, "branch", "feature");
        git(work, "remote", "add", "origin", origin);
        open(work);
        // The older model is the first one that lists a pull request, the one titled "One".
        RepoModel older = await(model -> !model.getStatus().getPullRequests().isEmpty());

        // feature moves and the model is refreshed; then the pull-request step run on the older model finishes with a new one
        git(work, "update-ref", "refs/heads/feature", git(work, "commit-tree", "feature^{tree}", "-p", "feature", "-m", "moved"));
        CommitId moved = id(work, "feature");
        await(model -> moved.equals(model.getUiState().findBranch(BranchRef2.forLocalBranch("feature")).getCommitId()));
        // A second pull request makes the result of the step differ from the older model's.
        AzurePullRequestsTest.send(pullRequests, "POST", "{\"sourceRefName\":\"refs/heads/feature\",\"targetRefName\":\"refs/heads/main\",\"title\":\"Two\"}");
        List<RefreshStep> steps = List.of(new CommitLoaderStep(new CommitLoader()));
        repository.applyRefreshSteps(older, steps, steps, 0);
        RepoModel merged = await(model -> model.getStatus().getPullRequests().size() == 2);
        RefItem feature = merged.getUiState().findBranch(BranchRef2.forLocalBranch("feature"));
        assertEquals(moved, feature.getCommitId());
        // Each pull request points to the same RefItem instance as the refreshed model's feature
        // branch, not to the older model's branch.
        merged.getStatus().getPullRequests().forEach(pull -> assertSame(feature, pull.getBranch()));
    }

    // a ModelRepository of the work tree, as a tab makes it, loading the model and telling each change
    private void open(Path work) {
        // The settings live in a file in the temp directory, so no user settings are read.
        AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(
                new AppSettings(new UserConfigStore(temp.resolve("settings.properties"))), new RepoMap(), new WindowGroups(List.of(), List.of())));
        monitor = FileMonitor2.create(null, work, ExcludeRules.DEFAULT, "test", app.getExecutor());
        // The worktree store treats no path as ignored and deletes nothing.
        WorktreeManager worktrees = new WorktreeManager(new WorktreeStore() {
            @Override
            public boolean isIgnored(Path path) {
                return false;
            }

            @Override
            public void delete(Path path) {
            }
        }, app.getConfigStore(), monitor, app.getExecutor(), display::isDisposed, (root, reporter, label, stamp) -> {
        });
        DisposableTarget target = new DisposableTargetImpl(display);
        repository = new ModelRepository(new PathChange(work, work), app, new RefreshQueue(app.getExecutor()), new CommitLoader(), new CiService(),
                                         app.getExecutor(), worktrees, WorkflowManager.DEFAULT, new Object(), target, target.createShellTarget());
        repository.addListener((model, revelation, finished) -> latest = model);

        // Both the initial load and later changes end up in latest.
        repository.initialize((model, reporter) -> latest = model);
    }

    private RepoModel await(Predicate<RepoModel> condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            RepoModel model = latest;
            if (model != null && condition.test(model)) {
                return model;
            }
            if (!display.readAndDispatch()) {
                // The empty timer wakes sleep within 50 ms, so the loop rechecks latest even when
                // no UI event arrives.
                display.timerExec(50, () -> {
                });
                display.sleep();
            }
        }
        // The message carries the last model seen, to show how far the refresh got.
        throw new AssertionError("model not refreshed: " + latest);
    }

    private static CommitId id(Path work, String rev) throws Exception {
        return CommitLabels.SHA1.parseId(git(work, "rev-parse", rev));
    }
}
