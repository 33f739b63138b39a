/*
 * Creates a repository where main and side both changed a.txt from base. It adds an index-only
 * gitlink "sub" that points at the HEAD of a second repository. Config2 must report HEAD, the main
 * branch, no operation in progress, and the gitlink's commit. Then the gitlink is committed and
 * merging side stops on a conflict. Config2 must then report the merging state, the merge head and
 * the merge message, and the test writes and clears the merge and squash messages.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static norterex.GitFixture.init;
import static norterex.GitFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The repository of a working tree: HEAD, merge state and messages, the index.
 */
class Config2Test {
    @TempDir
    Path temp;

    @Test
    void readsHeadMergeStateMessagesAndIndex() throws Exception {
        Path work = init(temp, "work");
        commit(work, "base", "a.txt", "base\n");
        git(work, "checkout", "-q", "-b", "side");
        commit(work, "side", "a.txt", "side\n");
        git(work, "checkout", "-q", "main");
        commit(work, "main", "a.txt", "main\n");
        Path module = init(temp, "module");
        commit(module, "module", "m.txt", "m\n");
        String moduleHead = git(module, "rev-parse", "HEAD");
        // Mode 160000 is Git's gitlink mode; --cacheinfo writes the entry straight into the index,
        // with no working copy of the module.
        git(work, "update-index", "--add", "--cacheinfo", "160000," + moduleHead + ",sub");
        Config2 config = new Config2(work, null, FileSystemAccess.create(temp, null), IndexSnapshotHolder::new, RepositoryCacheFactory.DEFAULT,
                                     OpenMode2.DEFAULT);

        assertTrue(config.isGitRepository());
        assertEquals(git(work, "rev-parse", "HEAD"), config.requireHeadId().toHexString());
        assertEquals(BranchRef2.forLocalBranch("main"), config.getHeadRef());
        // Null is the state before any merge or other operation has started.
        assertNull(config.getRepositoryState());
        assertEquals(moduleHead, String.valueOf(config.resolveSubmodule(RelativePath.of("sub"))));
        // a.txt is an ordinary file, so it has no submodule commit.
        assertNull(config.resolveSubmodule(RelativePath.of("a.txt")), "no gitlink");
        assertTrue(GitlinkEntry.find(RelativePath.of("sub"), config).isGitlink());
        assertFalse(GitlinkEntry.find(RelativePath.of("a.txt"), config).isGitlink());

        // Committing the staged gitlink makes the index match HEAD before the merge starts.
        git(work, "commit", "-q", "-m", "module");
        // The identity is passed with -c for this one command; output is discarded, and only the
        // exit code is used.
        int exit = new ProcessBuilder("git", "-c", "user.name=T", "-c", "user.email=t@example.com", "merge", "-q", "side")
            .directory(work.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        assertTrue(exit != 0, "the merge stops with a conflict");
        assertEquals(RebaseStateType.MERGING, config.getRepositoryState());
        assertTrue(Config2.isOperationInProgress(work, true, FileSystemAccess.create(temp, null)));
        // The one listed id is side's commit, the head being merged.
        assertEquals(1, config.listFiles(false).size());
        assertEquals(git(work, "rev-parse", "side"), config.listFiles(false).get(0).toString());
        // Only the first line is compared, because Git can append further lines after the subject.
        assertEquals("Merge branch 'side'", config.getMergeMessage().lines().findFirst().orElse(null));

        config.setMergeMessage("resolved\nsecond line");
        assertEquals("resolved\nsecond line", config.getMergeMessage());
        // Null clears the squash message. Writing the file directly then shows that the getter
        // reads it and drops the final newline.
        config.setSquashMessage(null);
        assertNull(config.getSquashMessage());
        write(work.resolve(".git/SQUASH_MSG"), "squashed\n");
        assertEquals("squashed", config.getSquashMessage());
    }
}
