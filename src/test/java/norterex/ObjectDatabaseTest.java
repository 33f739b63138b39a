/*
 * Reads objects through Repository6 and compares the results with what git itself reports. Two
 * tests pack a file's many versions into delta chains, one with offset deltas and one with ref
 * deltas. assertDeltasReadAsGitReadsThem takes the deltified entries from git verify-pack and
 * compares each object's bytes and size with git cat-file. Other tests mix loose and packed
 * objects, including a pack written while the repository is open, and check how missing objects
 * are reported.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static norterex.GitFixture.gitBytes;
import static norterex.GitFixture.init;
import static norterex.GitFixture.lines;
import static norterex.GitFixture.packIndex;
import static norterex.GitFixture.readAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of reading objects: deltas in packs, packed and loose objects, missing objects.
 */
class ObjectDatabaseTest {
    @TempDir
    Path temp;

    @Test
    void appliesOffsetDeltaChains() throws Exception {
        Path work = repositoryWithVersions("ofs");
        // -f recomputes all deltas, and --depth=50 lets the chains grow long; -a -d packs
        // everything and drops the old packs.
        git(work, "repack", "-q", "-a", "-d", "-f", "--depth=50");
        assertDeltasReadAsGitReadsThem(work);
    }

    @Test
    void appliesRefDeltaChains() throws Exception {
        Path work = repositoryWithVersions("ref");
        // With repack.useDeltaBaseOffset=false, git names each delta base by its object id instead
        // of by its offset in the pack.
        git(work, "-c", "repack.useDeltaBaseOffset=false", "repack", "-q", "-a", "-d", "-f", "--depth=50");
        assertDeltasReadAsGitReadsThem(work);
    }

    @Test
    void findsLooseAndPackedObjectsAndPacksMadeAfterOpening() throws Exception {
        Path work = init(temp, "mixed");
        commit(work, "packed", "a.txt", "packed\n");
        // The first commit's objects go into a pack, and the next commit stays loose.
        git(work, "repack", "-q", "-a", "-d");
        commit(work, "loose", "b.txt", "loose\n");
        CommitId packed;
        CommitId loose;
        try (Repository6 repository = Repository6.open(work, null, FileSystemAccess.create(temp, null))) {
            CommitLabels labels = repository.getRefParser();
            packed = labels.parseId(git(work, "rev-parse", "HEAD~1:a.txt"));
            loose = labels.parseId(git(work, "rev-parse", "HEAD:b.txt"));
            // The fan-out directory named by the first two hex digits exists, which shows the
            // object is loose.
            assertTrue(Files.exists(work.resolve(".git/objects/" + loose.toHexString().substring(0, 2))));
            assertEquals("packed\n", content(repository, packed));
            assertEquals("loose\n", content(repository, loose));
            assertTrue(repository.isObjectPresent(packed, ObjectType.blob));
            // isObjectPresent checks the object's type as well as its presence.
            assertFalse(repository.isObjectPresent(packed, ObjectType.tree), "a blob is no tree");
            assertFalse(repository.isObjectPresent(loose, ObjectType.commit), "a blob is no commit");

            // the loose objects go into a new pack while the repository is open
            commit(work, "later", "c.txt", "later\n");
            git(work, "repack", "-q", "-a", "-d");
            // prune-packed deletes the loose copies of objects that are now packed.
            git(work, "prune-packed");
            CommitId later = labels.parseId(git(work, "rev-parse", "HEAD:c.txt"));
            // The object file is gone, so the only way to read it is through the pack written
            // after the repository was opened.
            assertFalse(Files.exists(work.resolve(".git/objects/" + later.toHexString().substring(0, 2) + "/" + later.toHexString().substring(2))));
            assertEquals("later\n", content(repository, later));
            assertEquals("loose\n", content(repository, loose));
            // "later\n" is six bytes.
            assertEquals(6, repository.getObjectSize(later));
        }
    }

    @Test
    void reportsMissingObjects() throws Exception {
        Path work = init(temp, "missing");
        commit(work, "one", "a.txt", "a\n");
        try (Repository6 repository = Repository6.open(work, null, FileSystemAccess.create(temp, null))) {
            // A well-formed id with no object behind it.
            CommitId missing = repository.getRefParser().parseId("0123456789abcdef0123456789abcdef01234567");
            MissingObjectException error = assertThrows(MissingObjectException.class, () -> repository.readTree(missing));
            assertEquals(missing, error.getObjectId());
            // The OrNull variant returns null where readTree throws, and a null type asks for the
            // object in any type.
            assertEquals(null, repository.readTreeOrNull(missing));
            assertFalse(repository.isObjectPresent(missing, null));
            RepositoryException readError = assertThrows(RepositoryException.class, () -> repository.readObjectWith(missing, GitFixture::readAll));
            // readObjectWith reports a missing object as "Missing blob" followed by the id.
            assertEquals("Missing blob " + missing, readError.getMessage());
        }
    }

    /** A file in many slightly different versions, so that packing makes delta chains. */
    private Path repositoryWithVersions(String name) throws Exception {
        Path work = init(temp, name);
        // Each pass swaps one more line of the 400, at 0, 30, …, 330, and other.txt gains one
        // line, so successive versions differ slightly and pack as deltas.
        String text = lines(400, "line");
        for (int i = 0; i < 12; i++) {
            text = text.replace("line " + (i * 30) + "\n", "changed " + i + "\n");
            commit(work, "version " + i, "file.txt", text, "dir/other.txt", lines(50 + i, "other"));
        }
        return work;
    }

    private void assertDeltasReadAsGitReadsThem(Path work) throws Exception {
        List<String[]> deltas = new ArrayList<>();
        int maxDepth = 0;
        for (String line : git(work, "verify-pack", "-v", packIndex(work).toString()).split("\n")) {
            String[] fields = line.trim().split("\\s+");
            // In verify-pack -v output, only deltified entries have seven fields: id, type, size,
            // size in pack, offset, depth and base id; fields[5] is the depth.
            if (fields.length == 7) {
                deltas.add(fields);
                maxDepth = Math.max(maxDepth, Integer.parseInt(fields[5]));
            }
        }
        // A depth of at least 2 shows that the reader had to follow chains, not just single
        // deltas.
        assertTrue(maxDepth >= 2, "the pack holds delta chains");
        try (Repository6 repository = Repository6.open(work, null, FileSystemAccess.create(temp, null))) {
            for (String[] delta : deltas) {
                CommitId id = repository.getRefParser().parseId(delta[0]);
                byte[] actual = (byte[]) Repository6.readObjectNonNull(repository, id, GitFixture::readAll);
                // git cat-file with the entry's type prints the raw object bytes, which must match
                // exactly.
                assertArrayEquals(gitBytes(work, null, "cat-file", delta[1], delta[0]), actual, delta[0]);
                assertEquals(actual.length, repository.getObjectSize(id));
            }
        }
    }

    private static String content(Repository6 repository, CommitId id) throws Exception {
        // The object stream is read in full and decoded as UTF-8.
        return new String(readAll(repository.openObject(id).openStream()), StandardCharsets.UTF_8);
    }
}
