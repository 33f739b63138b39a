/*
 * Checks how repository state for the graph view is built from an open Repository6. The tests look
 * at which commits the graph loads from refs and extra seed commits, and how commits ahead of the
 * remote are marked. They also check when the cached commit infos are dropped on update. A
 * separate path runs a full RefreshContext refresh of a RepoModel. That test checks the mini log's
 * pushable flags, which follow the configured upstream of the current branch.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test builds its own repository with GitFixture and compares against ids read back from git
 * rev-parse.
 */
class RepositoryViewStateTest {
    @TempDir
    Path temp;

    @Test
    void loadsTheGraphOfTheRefsAndSeedsAndKnowsTheCommitsToPush() throws Exception {
        // History A then B on main, with origin/main left at A; a third commit is made from HEAD's
        // tree by commit-tree, so no ref reaches it.
        Path work = GitFixture.init(temp, "repo");
        commit(work, "A", "a.txt", "a");
        CommitId a = id(work, "HEAD");
        git(work, "update-ref", "refs/remotes/origin/main", a.toHexString());
        commit(work, "B", "a.txt", "b");
        CommitId b = id(work, "HEAD");
        CommitId loose = CommitLabels.SHA1.parseId(git(work, "commit-tree", "-m", "loose", "HEAD^{tree}"));
        // An id the repository does not hold; the graph lookups below must return nothing for it.
        CommitId unknown = CommitLabels.SHA1.parseId("1234567890123456789012345678901234567890");

        FileSystemAccess access = FileSystemAccess.create(temp, null);
        // Seeds are the local and main branch refs plus the unreachable commit, which is only
        // reachable through the seed.
        GraphSeeds seeds = new GraphSeeds(RefSelection2.createForScope(RefScope.localAndMainBranches, null, null, null, Mode.DEFAULT))
                .withCommit(loose);
        try (Repository6 core = Repository6.open(work, null, access)) {
            RepositoryViewState state = RepositoryViewState.create(ConversationRef.rootFor(work, access, OpenMode2.DEFAULT), seeds, core,
                                                                   new NodeCacheRegistry(), null, ThreadExecutor.DIRECT, WorkflowManager.DEFAULT);

            assertEquals(b, state.currentBranch.getHead());
            // B lies on main but not on origin/main, so it is pushable; A is already on
            // origin/main and gets the unknown kind.
            assertEquals(NodeKind.pushable, state.nodes.statusOf(b));
            assertEquals(NodeKind.unknown, state.nodes.statusOf(a));
            // the seed is loaded although no ref reaches it
            assertNotNull(state.nodes.lookup(loose, false));
            assertNull(state.nodes.lookup(unknown, false));
            // Resolving a single-commit selection yields that commit when the graph knows it, and
            // an empty set for the id the repository lacks.
            assertEquals(Set.of(b), CommitRef.commitIds(new SingleRefSelection(b, Set.of(), false).resolveRefs(state)));
            assertEquals(Set.of(), new SingleRefSelection(unknown, Set.of(), false).resolveRefs(state));
        }
    }

    @Test
    void aSeedTheRepositoryLacksResetsTheCommitInfosKeptForTheGraph() throws Exception {
        Path work = GitFixture.init(temp, "repo");
        commit(work, "A", "a.txt", "a");
        CommitId a = id(work, "HEAD");
        FileSystemAccess access = FileSystemAccess.create(temp, null);
        try (Repository6 core = Repository6.open(work, null, access)) {
            RepositoryViewState state = RepositoryViewState.create(ConversationRef.rootFor(work, access, OpenMode2.DEFAULT), null, core,
                                                                   new NodeCacheRegistry(), null, ThreadExecutor.DIRECT, WorkflowManager.DEFAULT);
            // Loading A's info puts exactly one entry in the store; an update with no seeds keeps
            // it.
            new CommitInfoLoader(state.store, core).findInfo(a);
            RepositoryViewState.update(null, core, state);
            assertEquals(1, state.store.size());

            // An update whose seed names a commit the repository lacks empties the store: 1 entry
            // before, 0 after.
            RepositoryViewState.update(new GraphSeeds(RefSelection2.createForScope(RefScope.localAndMainBranches, null, null, null, Mode.DEFAULT)).withCommit(CommitLabels.SHA1.parseId("1234567890123456789012345678901234567890")), core, state);
            assertEquals(0, state.store.size());
        }
    }

    @Test
    void theMiniLogOfARefreshMarksTheCommitsTheCurrentBranchIsAheadOfItsUpstream() throws Exception {
        Path work = GitFixture.init(temp, "repo");
        commit(work, "A", "a.txt", "a");
        git(work, "update-ref", "refs/remotes/origin/main", "HEAD");
        commit(work, "B", "a.txt", "b");
        // another remote branch holds B: only the upstream tells B to be pushed
        git(work, "update-ref", "refs/remotes/origin/other", "HEAD");
        commit(work, "C", "a.txt", "c");
        git(work, "config", "branch.main.remote", "origin");
        git(work, "config", "branch.main.merge", "refs/heads/main");

        // The model gets its repository paths before the refresh, which runs to target 1 from a
        // model at target 0.
        RepoModel model = RepoModel.create(work, RefreshTarget.of(0));
        model = RepoModel.withRepoPaths(model, new RepoPaths(work), model.getScope());
        // A one-slot array so the callback lambda can hand back the refreshed model.
        RepoModel[] loaded = {model};
        new RefreshContext(new NodeCacheRegistry(), WorkflowManager.DEFAULT, 0).refresh(model, RepoModel.defaultConfig, RefreshTarget.of(1), false,
                                                                                     List.of(), CancelToken.NONE, (result, finished) -> loaded[0] = result);
        List<MiniLogEntry> entries = loaded[0].getMiniLog().getCommits();
        assertEquals(List.of(id(work, "HEAD"), id(work, "HEAD~1"), id(work, "HEAD~2")), entries.stream().map(MiniLogEntry::getCommit).toList());
        // Newest first: C and B are past the upstream at A and are pushable, even though
        // origin/other holds B; A is not.
        assertEquals(List.of(true, true, false), entries.stream().map(MiniLogEntry::isPushable).toList());
    }

    /**
     * Parses git rev-parse output for a revision into a SHA-1 CommitId.
     */
    private static CommitId id(Path work, String rev) throws Exception {
        return CommitLabels.SHA1.parseId(git(work, "rev-parse", rev));
    }
}
