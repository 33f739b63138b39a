/*
 * Makes two commits, the second changing one file, removing one, adding one and leaving one alone,
 * then asks HunkCollector.collectHunksBetween for the changes between them through the
 * repository's CatFilterAccess. Each StageHunk's path and the text of its two versions are
 * checked, null standing for the side where the file is absent.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static norterex.GitFixture.init;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HunkCollectorTest {
    @TempDir
    Path temp;

    @Test
    void theFilesChangedBetweenTwoCommitsGiveTheirTwoVersions() throws Exception {
        Path work = init(temp, "work");
        commit(work, "one", "changed.txt", "old\n", "removed.txt", "gone\n", "same.txt", "same\n");
        CommitId first = CommitLabels.SHA1.parseId(git(work, "rev-parse", "HEAD"));
        git(work, "rm", "-q", "removed.txt");
        commit(work, "two", "changed.txt", "new\n", "added.txt", "fresh\n");
        CommitId second = CommitLabels.SHA1.parseId(git(work, "rev-parse", "HEAD"));
        // Runs git from the PATH for the work tree's repository.
        CatFilterAccess files = new ClientEnvironmentFactory(Path.of("git"), FileSystemAccess.create(temp, null))
                .createClientEnvironment(new RepositoryLocation(work)).getCatFilterAccess(2);

        List<String> hunks = new ArrayList<>();
        for (StageHunk hunk : HunkCollector.collectHunksBetween(files, first, second)) {
            hunks.add(hunk.leftPath + ": " + read(hunk.leftView) + " -> " + read(hunk.rightView));
        }

        // The unchanged file gives no hunk, and the hunks come in path order.
        assertEquals(List.of("added.txt: null -> fresh\n", "changed.txt: old\n -> new\n", "removed.txt: gone\n -> null"), hunks);
    }

    private static String read(ContentSource view) throws Exception {
        // An absent side reads as null; otherwise the whole stream is decoded as UTF-8.
        return view == null ? null : (String) view.read(stream -> new String(GitFixture.readAll(stream), StandardCharsets.UTF_8));
    }
}
