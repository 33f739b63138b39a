/*
 * Makes two commits in which a six-line block leaves a.txt and appears in b.txt, and lists the
 * hunks between them through the CommitChanges record. a.txt's hunk is saved into an
 * InnerChangesModel and the other files' hunks are passed to applyMove as move candidates.
 * Matching runs in the background, so the test polls the model's viewport until a move shows up.
 * It then checks that the move pairs the same range in both files.
 */
package norterex;

import static norterex.GitFixture.commit;
import static norterex.GitFixture.git;
import static norterex.GitFixture.init;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CrossFileMovesTest {
    /**
     * Six distinct lines, long enough to be matched as a moved block; in each file they sit right
     * after a single header line, which is where the expected 1-7 ranges come from.
     */
    private static final String BLOCK = """
            int total = computeSum(values, offset);
            String label = formatLabel(total, locale);
            if (label.isEmpty()) {
                throw new IllegalStateException("empty label for " + total);
            }
            report.append(label).append(separator);
            """;

    @TempDir
    Path temp;

    @Test
    void aBlockMovedToAnotherFileIsReportedAsAMoveFromThatFile() throws Exception {
        Path work = init(temp, "work");
        commit(work, "one", "a.txt", "header a\n" + BLOCK + "footer a\n", "b.txt", "header b\nfooter b\n");
        CommitId first = CommitLabels.SHA1.parseId(git(work, "rev-parse", "HEAD"));
        commit(work, "two", "a.txt", "header a\nfooter a\n", "b.txt", "header b\n" + BLOCK + "footer b\n");
        CommitId second = CommitLabels.SHA1.parseId(git(work, "rev-parse", "HEAD"));
        FileSystemAccess fileSystem = FileSystemAccess.create(temp, null);
        Repository7 repository = new ClientEnvironmentFactory(Path.of("git"), fileSystem).createClientEnvironment(new RepositoryLocation(work));
        ChangeSource changes = new CommitChanges(work, first, second);
        StageHunk fileA = null;
        List<StageHunk> related = new ArrayList<>();
        for (StageHunk hunk : changes.listHunks(repository.getCatFilterAccess(2))) {
            // a.txt's hunk becomes the file under view, and the hunk of every other file goes to
            // the related list that is searched for cross-file moves.
            if (hunk.rightPath.toString().equals("a.txt")) {
                fileA = hunk;
            } else {
                related.add(hunk);
            }
        }
        TreeState fileTypes = new TreeState(List.of());
        InnerChangesModel model = InnerChangesModel.create(List.of(), Repository.create(work.resolve(".git/config"), fileSystem),
                new ViewSession(CompareOptions.DEFAULT_OPTIONS, true), fileTypes, () -> { }, Tracer.noOp);
        CacheSession session = model.createCacheSession(changes.createEmptyState(), CompareOptions.DEFAULT_OPTIONS, fileTypes);

        // a.txt's content is loaded into the model first, and applyMove then checks the other
        // files' hunks against it.
        model.saveContent(fileA, changes, session, ExtraData.EMPTY, Language.None, CancelToken.NONE, repository.getConfig(), repository, false);
        model.applyMove(related, changes, CancelToken.NONE, repository.getConfig(), repository);

        // the block removed from a.txt is matched with the block added to b.txt, in the background
        List<String> moves = List.of();
        // Polls up to 100 times with 100 ms pauses, about ten seconds, and stops as soon as any
        // move appears.
        for (int wait = 0; wait < 100 && moves.isEmpty(); wait++) {
            Thread.sleep(100);
            // A fresh list each round, so moves read in an earlier round are not counted twice.
            moves = new ArrayList<>();
            for (ChangeSides move : model.getCurrentContents().getViewport().getMoves()) {
                moves.add(describe(move.left()) + " -> " + describe(move.right()));
            }
        }
        assertEquals(List.of("a.txt 1-7 -> b.txt 1-7"), moves);
    }

    private static String describe(SourceRange range) {
        // A range whose source is null belongs to the file in view, which here is always a.txt; a
        // range from another file names that file through its right-side description.
        return (range.source() != null ? range.source().describe(Side2.RIGHT) : "a.txt") + " " + range.start() + "-" + range.end();
    }

    /** The files changed between two commits, as the history view hands them to the changes view. */
    private record CommitChanges(Path work, CommitId base, CommitId commit) implements ChangeSource {
        @Override
        public ObjectReader getFileSystem() {
            // Objects are read relative to the working repository's directory.
            return () -> work;
        }

        @Override
        public RelativePath getPath() {
            return RelativePath.ROOT;
        }

        @Override
        public Object getState() {
            // The head commit serves as both the state and the owner of this change set.
            return commit;
        }

        @Override
        public Object getOwner() {
            return commit;
        }

        @Override
        public GitlinkEntry findGitlink(Repository7 module) {
            // Both sides are commits, so there is no submodule entry to report.
            return null;
        }

        @Override
        public WorkTreePair findStatus(CatFilterAccess repo) {
            // There is no working-tree status either, for the same reason.
            return null;
        }

        @Override
        public StageHunk createHunk(CatFilterAccess repo, boolean staged, boolean forHunks) {
            // The test only lists hunks; nothing here creates, applies or reverses them.
            throw new UnsupportedOperationException();
        }

        @Override
        public List<StageHunk> listHunks(CatFilterAccess repo) throws java.io.IOException {
            // The hunks are the diff between the base and the head commit, read through the given
            // cat-file access.
            return HunkCollector.collectHunksBetween(repo, base, commit);
        }

        @Override
        public void apply(ItemList lines, WriterFactory out, LineSeparatorWriter separator, Repository7 repo) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void applyReverse(ItemList lines, WriterFactory out, LineSeparatorWriter separator, Repository7 repo) {
            throw new UnsupportedOperationException();
        }
    }
}
