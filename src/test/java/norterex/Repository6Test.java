/*
 * Compares Repository6's reading of repositories built with the git command line against git's own
 * answers. The first test packs all objects with deltas, packs the refs and writes a commit-graph.
 * It then adds one more commit, so reads cover packed, deltified and loose objects and packed and
 * loose refs. It checks HEAD and branches, an annotated tag, a merge's parents and tree, file
 * contents, a tree diff, blob writing and the commit-graph. The second test checks merge-base
 * search on two diverged branches. The two static helpers turn Repository6's diff and git's
 * diff-tree output into the same path-to-status map so they can be compared.
 */
package norterex;

import static norterex.GitFixture.git;
import static norterex.GitFixture.gitBytes;
import static norterex.GitFixture.lines;
import static norterex.GitFixture.packIndex;
import static norterex.GitFixture.readAll;
import static norterex.GitFixture.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Repository6Test {
    @TempDir
    Path temp;

    @Test
    void readsRepositoryMadeByGit() throws Exception {
        Path work = temp.resolve("work");
        Files.createDirectories(work);
        git(work, "init", "-q", "-b", "main");
        // A 300-line file changed in one line between commits gives git a good delta candidate
        // when repacking.
        write(work.resolve("big.txt"), lines(300, "line"));
        write(work.resolve("dir/b.txt"), "b\n");
        git(work, "add", ".");
        git(work, "commit", "-q", "-m", "first");
        git(work, "branch", "feature");
        write(work.resolve("big.txt"), lines(300, "line").replace("line 150\n", "changed 150\n"));
        write(work.resolve("c.txt"), "c\n");
        git(work, "rm", "-q", "dir/b.txt");
        git(work, "add", ".");
        git(work, "commit", "-q", "-m", "second");
        git(work, "tag", "-a", "-m", "release", "v1");
        git(work, "checkout", "-q", "feature");
        write(work.resolve("f.txt"), "feature\n");
        git(work, "add", ".");
        git(work, "commit", "-q", "-m", "feature");
        git(work, "checkout", "-q", "main");
        git(work, "merge", "-q", "--no-ff", "-m", "merge", "feature");
        // All objects go into one pack, loose copies are removed, and -f recomputes deltas.
        git(work, "repack", "-q", "-a", "-d", "-f");
        // Every ref, tags included, moves into packed-refs.
        git(work, "pack-refs", "--all");
        // Covers only the commits reachable now, so the commit made next is absent from the graph.
        git(work, "commit-graph", "write", "--reachable");
        // made after packing: loose objects and a loose ref
        write(work.resolve("loose.txt"), "loose\n");
        git(work, "add", ".");
        git(work, "commit", "-q", "-m", "loose");
        // In verify-pack -v output a deltified object has seven columns, the extra two being chain
        // depth and base id.
        assertTrue(git(work, "verify-pack", "-v", packIndex(work).toString()).lines().anyMatch(l -> l.contains(" blob ") && l.split("\\s+").length == 7),
                   "the pack holds a delta");

        try (Repository6 repository = Repository6.open(work, null, FileSystemAccess.create(temp, null))) {
            CommitLabels labels = repository.getRefParser();
            CommitId head = repository.resolveHead();
            assertEquals(git(work, "rev-parse", "HEAD"), String.valueOf(head));
            // The pair holds the checked-out branch first and its commit second.
            ChangeBatch<?, ?> headRef = repository.getHeadRef(false);
            assertEquals(BranchRef2.forLocalBranch("main"), headRef.first);
            assertEquals(head, headRef.second);
            assertEquals(git(work, "rev-parse", "feature"), String.valueOf(repository.resolveRevision(BranchRef2.forLocalBranch("feature"))));

            // rev-parse of an annotated tag gives the tag object's id, not the commit's;
            // peelToCommit must follow it to v1^{commit}.
            CommitId tag = labels.parseId(git(work, "rev-parse", "v1"));
            assertEquals(tag, repository.getRef("refs/tags/v1").getObjectId());
            assertEquals("v1", repository.readTagObject(tag).getTagName());
            assertEquals(git(work, "rev-parse", "v1^{commit}"), repository.peelToCommit(tag).toHexString());

            // HEAD~1 is the merge, because the loose commit sits on top of it.
            CommitId merge = labels.parseId(git(work, "rev-parse", "HEAD~1"));
            Commit2 mergeCommit = repository.readTree(merge);
            assertEquals(List.of(labels.parseId(git(work, "rev-parse", "HEAD~1^1")), labels.parseId(git(work, "rev-parse", "HEAD~1^2"))),
                         mergeCommit.getParents());
            assertEquals(git(work, "rev-parse", "HEAD~1^{tree}"), mergeCommit.getTreeId().toHexString());
            assertEquals("merge\n", mergeCommit.getMessage());

            // Big.txt is stored as a delta or its base, f.txt arrived through the merge, and
            // loose.txt is a loose object.
            for (String path : List.of("big.txt", "c.txt", "f.txt", "loose.txt")) {
                Object content = Repository6.readFile(RelativePath.of(path), repository.readTree(head).getTreeId(), repository,
                                                      stream -> new String(readAll(stream), StandardCharsets.UTF_8));
                assertEquals(git(work, "show", "HEAD:" + path) + "\n", content);
            }
            // Dir/b.txt was removed in the second commit, so reading it from HEAD's tree yields
            // null.
            assertNull(Repository6.readFile(RelativePath.of("dir/b.txt"), repository.readTree(head).getTreeId(), repository, stream -> ""));

            CommitId first = labels.parseId(git(work, "rev-parse", "v1~1"));
            // From the first commit to the tag the expected map is big.txt=M, c.txt=A,
            // dir/b.txt=D.
            assertEquals(gitChanges(work, "v1~1", "v1"), changes(repository, first, tag));

            byte[] blob = "a new blob\n".getBytes(StandardCharsets.UTF_8);
            CommitId written = repository.writeBlob(blob);
            // Git hashes the same bytes without storing them, so the ids match only if writeBlob
            // hashed exactly as git does.
            assertEquals(new String(gitBytes(work, blob, "hash-object", "--stdin"), StandardCharsets.UTF_8).trim(), written.toHexString());
            // Git can print the blob, so it was written into the object store.
            assertEquals("a new blob", git(work, "cat-file", "-p", written.toHexString()));

            // The commit-graph is looked up under the common directory.
            CommitGraph graph = CommitGraph.open(repository.getCommonDir(), labels);
            CommitData data = new CommitData();
            assertTrue(graph.readCommit(merge, data));
            // The graph's two parent slots match the parents read from the merge commit object.
            assertEquals(mergeCommit.getParents(), List.of(data.getParent1(), data.getParent2()));
            assertFalse(graph.readCommit(head, data), "the last commit came after the commit-graph");
            // An empty list means the verification found no problems.
            assertEquals(List.of(), graph.verify());
        }
    }

    @Test
    void findsTheMergeBaseOfTwoDivergedBranches() throws Exception {
        Path work = temp.resolve("work");
        Files.createDirectories(work);
        git(work, "init", "-q", "-b", "main");
        for (String name : List.of("a", "b")) {
            write(work.resolve(name + ".txt"), name + "\n");
            git(work, "add", ".");
            git(work, "commit", "-q", "-m", name);
        }
        git(work, "checkout", "-q", "-b", "feature");
        write(work.resolve("f.txt"), "f\n");
        git(work, "add", ".");
        git(work, "commit", "-q", "-m", "feature");
        git(work, "checkout", "-q", "main");
        write(work.resolve("m.txt"), "m\n");
        git(work, "add", ".");
        git(work, "commit", "-q", "-m", "main");

        try (Repository6 repository = Repository6.open(work, null, FileSystemAccess.create(temp, null))) {
            CommitLabels labels = repository.getRefParser();
            // Both branches share commits a and b, then diverge, so the expected base is the
            // commit "b", as git merge-base reports.
            CommitId base = CommitResolver.findMergeBase(labels.parseId(git(work, "rev-parse", "feature")), labels.parseId(git(work, "rev-parse", "main")),
                                                         repository, CancelToken.NONE);
            assertEquals(git(work, "merge-base", "feature", "main"), String.valueOf(base));
        }
    }

    /** The tree difference between two commits as TreeWalker2 reports it, as path to status letter. */
    static Map<String, String> changes(Repository6 repository, CommitId from, CommitId to) throws RepositoryException {
        // A TreeMap, like gitChanges, so equal content compares equal whatever the visit order.
        Map<String, String> changes = new TreeMap<>();
        new TreeWalker2(repository, true, false, false).walkChanges(List.of(from), to, new ChangeVisitor() {
            @Override
            public void visit(RefUpdate update) {
                // A removal with a source entry is left out, so a rename is one entry under its
                // new path, as git reports it.
                if (update.getTarget() == FileStatus.REMOVED && update.getExtra() != null) {
                    return;
                }
                String status = switch (update.getTarget()) {
                    case ADDED -> "A";
                    case REMOVED -> "D";
                    case MODIFIED -> "M";
                    // Same shape as gitChanges builds: "R " followed by the old path.
                    case RENAMED, RENAMED_MODIFIED -> "R " + update.getExtra().getSourcePath();
                    // Any other status appears by its enum name and would not match a git letter.
                    default -> update.getTarget().toString();
                };
                changes.put(update.getRepo().getPath(), status);
            }

            @Override
            public void checkCancelled() {
            }
        });
        return changes;
    }

    /** The tree difference as "git diff-tree -M" reports it. */
    static Map<String, String> gitChanges(Path work, String from, String to) throws IOException, InterruptedException {
        Map<String, String> changes = new TreeMap<>();
        // Lines look like "M\tpath" or, for a rename, "R100\told\tnew"; "R100\ta.txt\tb.txt"
        // becomes b.txt mapped to "R a.txt".
        for (String line : git(work, "diff-tree", "-r", "-M", "--name-status", from, to).split("\n")) {
            String[] parts = line.split("\t");
            changes.put(parts[parts.length - 1], parts.length == 3 ? "R " + parts[1] : parts[0]);
        }
        return changes;
    }
}
