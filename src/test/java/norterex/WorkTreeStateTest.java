/*
 * Builds a repository with a nested repository at "sub" and checks WorkTreeState's view of it:
 * forStagedPath reads the state recorded for a path in the index or HEAD, forPath reads the
 * checked-out state given that recorded one, and pairOf joins the two into a WorkTreePair. Both
 * tests read objects through a CatFilterAccess from a ClientEnvironmentFactory running "git" and
 * through a WorkPath reader on the work tree. The second test shows the cases that give no pair: a
 * plain file gets no state at all, and a missing path gets a state without a tree.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static norterex.GitFixture.init;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two states of a submodule that the changes view compares: the commit the index records and the submodule's HEAD.
 */
class WorkTreeStateTest {
    @TempDir
    Path temp;

    @Test
    void pairsTheRecordedCommitWithTheCheckedOutOne() throws Exception {
        Path work = init(temp, "work");
        commit(work, "base", "a.txt", "a\n");
        Path sub = init(work, "sub");
        commit(sub, "recorded", "m.txt", "one\n");
        // Gives the nested repository a remote; the final check expects the recorded state's
        // status to be read from it.
        git(sub, "remote", "add", "origin", "https://example.com/sub.git");
        String recorded = git(sub, "rev-parse", "HEAD");
        // Adding "sub" records its current HEAD, the "recorded" commit, in the outer index.
        git(work, "add", "sub");
        git(work, "commit", "-q", "-m", "add sub");
        // A further commit moves the nested HEAD past the recorded one, so the two states differ.
        commit(sub, "checked out", "m.txt", "two\n");
        String checkedOut = git(sub, "rev-parse", "HEAD");
        CatFilterAccess access = new ClientEnvironmentFactory(Path.of("git"), FileSystemAccess.create(temp, null))
                .createClientEnvironment(new RepositoryLocation(work)).getCatFilterAccess(2);
        ObjectReader reader = new WorkPath(work);

        WorkTreeState index = WorkTreeState.forStagedPath(RelativePath.of("sub"), reader, FileSource.INDEX, access);
        // forPath takes the index state as its last argument and uses it to build the checked-out
        // side.
        WorkTreePair pair = WorkTreeState.pairOf(index, WorkTreeState.forPath(RelativePath.of("sub"), reader, access, index));

        assertNotNull(pair);
        // pair.first is the recorded state and pair.second the checked-out one, located at
        // work/sub.
        assertEquals(recorded, String.valueOf(pair.first.getTree()));
        assertEquals("recorded", pair.first.getEntry().getSummary());
        assertEquals(checkedOut, String.valueOf(pair.second.getTree()));
        assertEquals("checked out", pair.second.getEntry().getSummary());
        assertEquals(work.resolve("sub"), pair.second.getLocation().getPath());
        assertNotEquals(StatusInfo.empty(), pair.first.getStatus(), "read from the submodule's remotes");
    }

    @Test
    void aFileOrAMissingSubmoduleGivesNoPair() throws Exception {
        Path work = init(temp, "work");
        commit(work, "base", "a.txt", "a\n");
        CatFilterAccess access = new ClientEnvironmentFactory(Path.of("git"), FileSystemAccess.create(temp, null))
                .createClientEnvironment(new RepositoryLocation(work)).getCatFilterAccess(2);
        ObjectReader reader = new WorkPath(work);

        // A regular file gives null from forStagedPath.
        assertNull(WorkTreeState.forStagedPath(RelativePath.of("a.txt"), reader, FileSource.INDEX, access));
        // A path missing from HEAD still gives a state, only one without a tree, and pairOf
        // returns null for it.
        WorkTreeState absent = WorkTreeState.forStagedPath(RelativePath.of("gone"), reader, FileSource.HEAD, access);
        assertNotNull(absent);
        assertFalse(absent.hasTree());
        assertNull(WorkTreeState.pairOf(absent, WorkTreeState.forPath(RelativePath.of("gone"), reader, access, absent)));
    }
}
