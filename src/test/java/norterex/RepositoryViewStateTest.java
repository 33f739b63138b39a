package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryViewStateTest {
    @TempDir
    Path temp;

    @Test
    void loadsTheGraphOfTheRefsAndSeedsAndKnowsTheCommitsToPush() throws Exception {
        Path work = GitFixture.init(temp, "repo");
        commit(work, "A", "a.txt", "a");
        CommitId a = id(work, "HEAD");
        git(work, "update-ref", "refs/remotes/origin/main", a.toHexString());
        commit(work, "B", "a.txt", "b");
        CommitId b = id(work, "HEAD");
        CommitId loose = CommitLabels.SHA1.parseId(git(work, "commit-tree", "-m", "loose", "HEAD^{tree}"));
        CommitId unknown = CommitLabels.SHA1.parseId("1234567890123456789012345678901234567890");

        FileSystemAccess access = FileSystemAccess.create(temp, null);
        GraphSeeds seeds = new GraphSeeds(RefSelection2.createForScope(RefScope.localAndMainBranches, null, null, null, Mode.DEFAULT))
                .withCommit(loose);
        try (Repository6 core = Repository6.open(work, null, access)) {
            RepositoryViewState state = RepositoryViewState.create(ConversationRef.rootFor(work, access, OpenMode2.DEFAULT), seeds, core,
                                                                   new NodeCacheRegistry(), null, ThreadExecutor.DIRECT, WorkflowManager.DEFAULT);

            assertEquals(b, state.currentBranch.getHead());
            assertEquals(NodeKind.pushable, state.nodes.statusOf(b));
            assertEquals(NodeKind.unknown, state.nodes.statusOf(a));
            // the seed is loaded although no ref reaches it
            assertNotNull(state.nodes.lookup(loose, false));
            assertNull(state.nodes.lookup(unknown, false));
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
            new CommitInfoLoader(state.store, core).findInfo(a);
            RepositoryViewState.update(null, core, state);
            assertEquals(1, state.store.size());

            RepositoryViewState.update(new GraphSeeds(RefSelection2.createForScope(RefScope.localAndMainBranches, null, null, null, Mode.DEFAULT)).withCommit(CommitLabels.SHA1.parseId("1234567890123456789012345678901234567890")), core, state);
            assertEquals(0, state.store.size());
        }
    }

    private static CommitId id(Path work, String rev) throws Exception {
        return CommitLabels.SHA1.parseId(git(work, "rev-parse", rev));
    }
}
