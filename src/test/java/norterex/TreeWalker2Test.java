/*
 * Compares Repository6's diff between two commits with git's own. The second commit holds an
 * unchanged file, an exact rename and a near rename, a deleted file, a changed and an added file
 * deep in nested folders, and a file replaced by a folder of the same name. The test compares the
 * change map from Repository6Test.changes with git's list, then checks TreeWalker2.walkTrees
 * without renames and isFileChanged on one changed path and one unchanged path.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static norterex.GitFixture.init;
import static norterex.GitFixture.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the tree walk between commits: added, removed, modified and renamed files, nested trees.
 */
class TreeWalker2Test {
    @TempDir
    Path temp;

    @Test
    void reportsChangesAndRenamesAsGitDoes() throws Exception {
        Path work = init(temp, "work");
        commit(work, "one",
               "same.txt", "same\n",
               "move/exact.txt", lines(40, "exact"),
               "move/similar.txt", lines(40, "similar"),
               "gone.txt", "nothing like it\n",
               "deep/a/b/c.txt", "c\n",
               "type", "file\n");
        // These removals are staged before the second commit, so the old paths are gone from "two"
        // and "type" can come back as a folder.
        git(work, "rm", "-q", "move/exact.txt", "move/similar.txt", "gone.txt", "type");
        commit(work, "two",
               "moved/exact.txt", lines(40, "exact"),
               "moved/similar.txt", lines(40, "similar").replace("similar 20\n", "different\n"),
               "new.txt", "something else entirely\n",
               "deep/a/b/c.txt", "changed\n",
               "deep/a/d.txt", "d\n",
               "type/inside.txt", "now a tree\n");
        try (Repository6 repository = Repository6.open(work, null, FileSystemAccess.create(temp, null))) {
            CommitLabels labels = repository.getRefParser();
            CommitId one = labels.parseId(git(work, "rev-parse", "HEAD~1"));
            CommitId two = labels.parseId(git(work, "rev-parse", "HEAD"));
            Map<String, String> changes = Repository6Test.changes(repository, one, two);
            assertEquals(Repository6Test.gitChanges(work, "HEAD~1", "HEAD"), changes);
            assertTrue(changes.get("moved/similar.txt").startsWith("R"), "a similar file counts as renamed");

            Set<?> paths = TreeWalker2.walkTrees(two, java.util.List.of(one), false, repository);
            // Without rename detection, each of the two renames turns into a deletion plus an
            // addition, so the walk yields two more paths than the change map; for example, both
            // move/exact.txt and moved/exact.txt appear.
            assertEquals(changes.size() + 2, paths.size(), "without rename detection, the rename sources are changes of their own");
            assertTrue(TreeWalker2.isFileChanged(RelativePath.of("deep/a/b/c.txt"), one, two, repository));
            assertFalse(TreeWalker2.isFileChanged(RelativePath.of("same.txt"), one, two, repository));
        }
    }
}
