/*
 * Loads commit-graph data from a repository admin directory and answers lookups by commit ID
 * across the loaded layers. The data is either a single objects/info/commit-graph file or a chain
 * of layered files listed in commit-graphs/commit-graph-chain. open picks the layout and XORs the
 * layers' checksums into one graph hash; a repository with a shallow file gets an empty shallow
 * graph instead. verify checks commit times, generation numbers and parent links inside the graph.
 * checkCommits compares the recorded parents with the commit objects in the repository.
 */
package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class CommitGraph implements AutoCloseable {
    /**
     * Shared results for the cases with no graph files; the constructor accepts shallow only
     * together with zero files.
     */
    private static final CommitGraph emptyGraph = new CommitGraph(new CommitGraphFile[0], false, BigInteger.ZERO);
    private static final CommitGraph shallowEmptyGraph = new CommitGraph(new CommitGraphFile[0], true, BigInteger.ZERO);

    private final CommitGraphFile[] files;
    private final boolean shallow;
    private final BigInteger graphHash;

    @NotNull
    public static CommitGraph open(Path adminDir, CommitLabels settings) throws IOException {
        // Byte length of an ID, used to size the buffer when a checksum is turned into a number
        // for the graph hash.
        final int csz = settings.getIdLength();

        Path objectsInfoDir = adminDir.resolve("objects/info");
        // A missing info directory means no graph at all rather than an error.
        if (!Files.isDirectory(objectsInfoDir)) {
            return emptyGraph;
        }
        Path graphFile = objectsInfoDir.resolve("commit-graph");
        BigInteger graphHash = BigInteger.valueOf(0L);
        // The single-file layout is tried first, so when both a commit-graph file and a chain
        // exist, the chain is not read.
        if (Files.isRegularFile(graphFile)) {
            // In a shallow repository the graph file is not opened; the empty shallow graph is
            // returned instead.
            if (Files.isRegularFile(adminDir.resolve("shallow"))) {
                return shallowEmptyGraph;
            }

            // A single file has no base layers, hence the empty array.
            var graph = new CommitGraphFile(graphFile, new CommitGraphFile[0], settings);
            // XOR with the starting zero leaves exactly this file's checksum as the graph hash.
            graphHash = graphHash.xor(toBigInteger(graph.getChecksum(), csz));

            return new CommitGraph(new CommitGraphFile[] { graph }, false, graphHash);
        }
        Path graphDir = objectsInfoDir.resolve("commit-graphs");
        if (!Files.isDirectory(graphDir)) {
            return emptyGraph;
        }
        Path chainFile = graphDir.resolve("commit-graph-chain");
        if (!Files.isRegularFile(chainFile)) {
            return emptyGraph;
        }
        if (Files.isRegularFile(adminDir.resolve("shallow"))) {
            return shallowEmptyGraph;
        }

        // Each line of the chain file names one graph layer, based on the layers before it.
        List<CommitGraphFile> graphs = new ArrayList<>();
        // The loop stops at end of file or at the first empty line, and the reader is closed even
        // when a layer check throws.
        try (BufferedReader reader = Files.newBufferedReader(chainFile)) {
            while (true) {
                String hash = reader.readLine();
                if (hash == null || hash.isEmpty()) {
                    break;
                }

                // The line is both the file name's hash and the checksum that the loaded layer
                // must report.
                CommitId expectedCrc32 = settings.parseId(hash);
                Path part = graphDir.resolve("graph-" + hash + ".graph");
                if (!Files.isRegularFile(part)) {
                    throw new IOException("Commit-graph file '" + part + "' does not exist.");
                }
                // Each layer receives all layers read before it as its base, so the first line is
                // the bottom layer; the third line, for example, gets an array of the first two.
                var graph = new CommitGraphFile(part, graphs.toArray(CommitGraphFile[]::new), settings);
                // A mismatch throws and aborts the whole open; no partial graph is returned.
                if (!Objects.equals(graph.getChecksum(), expectedCrc32)) {
                    throw new IOException("Commit-graph file '" + part
                            + "' has unexpected checksum '" + expectedCrc32.toHexString() + "'");
                }
                graphs.add(graph);
                // XOR does not depend on order, so the combined hash is the same whatever order
                // the chain lines come in.
                graphHash = graphHash.xor(toBigInteger(expectedCrc32, csz));
            }
        }
        return new CommitGraph(graphs.toArray(CommitGraphFile[]::new), false, graphHash);
    }

    private CommitGraph(CommitGraphFile[] files, boolean shallow, BigInteger graphHash) {
        Check.assertTrue(!shallow || files.length == 0);
        this.files = files;
        this.shallow = shallow;
        this.graphHash = graphHash;
    }

    @Override
    public void close() {
        for (CommitGraphFile file : this.files) {
            file.close();
        }
    }

    public boolean hasGraphFiles() {
        return this.files.length >= 1;
    }

    public boolean isShallow() {
        return this.shallow;
    }

    /**
     * Union over all layers; an ID held by more than one layer appears once.
     */
    public Set<CommitId> listCommitIds() throws IOException {
        Set<CommitId> commitIds = new HashSet<>();
        for (CommitGraphFile file : this.files) {
            commitIds.addAll(file.getCommitIds());
        }
        return commitIds;
    }

    /**
     * Only the count reported by the last layer, the one built on all others, is returned; the
     * layers' counts are not summed.
     */
    public int getCommitCount() {
        if (this.files.length == 0) {
            return 0;
        }
        return this.files[this.files.length - 1].getCommitCount();
    }

    /**
     * Layers are searched in chain order from the bottom layer up, and the first layer whose index
     * holds the ID fills commitData; on false, commitData is not touched by this call.
     */
    public boolean readCommit(@NotNull CommitId commitId, @NotNull CommitData commitData) throws IOException {
        for (CommitGraphFile file : this.files) {
            int idx = file.indexOf(commitId);
            if (idx >= 0) {
                file.readCommit(idx, commitData);
                return true;
            }
        }
        return false;
    }

    public BigInteger getGraphHash() {
        return this.graphHash;
    }

    @NotNull
    public List<String> verify() throws IOException {
        List<String> error = new ArrayList<>();

        // One record for the commit under check and one that each of its parents overwrites in
        // turn.
        CommitData commitData = new CommitData();
        CommitData parentData = new CommitData();
        // A commit that cannot be read, or whose stored ID differs, gets one message and is then
        // skipped.
        for (CommitId commitId : Joiner.toSortedList(this.listCommitIds())) {
            if (!this.verifyCommit(commitId, commitData, error)) {
                continue;
            }

            // Verify commit time.
            long commitTime = commitData.getCommitTime();
            if (commitTime < 0) {
                error.add("Commit " + commitId + ": invalid commit time " + commitTime);
            }

            // Verify generation number.
            int generation = commitData.getGeneration();
            // Generation numbers start at 1, so zero or a negative value is invalid.
            if (generation < 1) {
                error.add("Commit " + commitId + ": invalid generation number " + generation);
            }

            List<CommitId> parents = new ArrayList<>();
            if (commitData.getParent1() != null) {
                parents.add(commitData.getParent1());
            }
            if (commitData.getParent2() != null) {
                parents.add(commitData.getParent2());
            }
            parents.addAll(commitData.getExtraParents());

            // Verify parents.
            long expectedGeneration = 1;
            boolean allParentsVerified = true;
            for (CommitId parentId : parents) {
                if (!this.verifyCommit(parentId, parentData, error)) {
                    allParentsVerified = false;
                    continue;
                }
                int parentGeneration = parentData.getGeneration();

                // Adding in long keeps a parent at Integer.MAX_VALUE from wrapping around.
                long requiredMinGeneration = parentGeneration + 1L;
                expectedGeneration = Math.max(expectedGeneration, requiredMinGeneration);

                // This check needs only the one parent, so it is reported for each parent even
                // when another parent is unreadable.
                if (generation <= parentGeneration) {
                    error.add("Commit " + commitId + ": non-strictly-ascending generation number "
                                                   + generation + " <= parent " + parentId + " (" + parentGeneration + ")");
                }
            }

            // The expected generation is only known if all parents could be read.
            if (allParentsVerified && generation != expectedGeneration) {
                // For example, generation 7 with parents at 3 and 5 is reported as expected 6.
                error.add("Commit " + commitId + ": unexpected generation number "
                        + generation + " (expected " + expectedGeneration + ")");
            }
        }

        return error;
    }

    /**
     * Both failures add one message and return false, so the caller only skips.
     */
    private boolean verifyCommit(CommitId commitId, CommitData commitData, List<String> error) throws IOException {
        if (!this.readCommit(commitId, commitData)) {
            error.add("Commit " + commitId + ": not found in commit-graph");
            return false;
        }
        CommitId actualCommitId = commitData.getCommitId();
        if (!commitId.equals(actualCommitId)) {
            error.add("Commit " + commitId + ": unexpected ID " + actualCommitId);
            return false;
        }
        return true;
    }

    /**
     * Duplicate parents are reported through duplicateParents by commit ID; parent lists that
     * differ from the commit object are reported through mismatchedParents, with the actual list
     * before the expected one.
     */
    public void checkCommits(@NotNull Repository6 repo, @NotNull Acceptor<? super CommitId> duplicateParents,
                             @NotNull Acceptor<? super BootConfig> mismatchedParents) throws IOException {
        CommitData data = new CommitData();
        for (CommitId commitId : Joiner.toSortedList(this.listCommitIds())) {
            // Read graph data.
            boolean success = this.readCommit(commitId, data);
            // The IDs come from listCommitIds, so each is expected to be readable with a matching
            // ID.
            Check.assertTrue(success);
            Check.assertTrue(commitId.equals(data.getCommitId()));
            List<CommitId> expectedParents = new ArrayList<>();
            CommitId parent = data.getParent1();
            if (parent != null) {
                expectedParents.add(parent);
            }
            parent = data.getParent2();
            if (parent != null) {
                expectedParents.add(parent);
            }
            expectedParents.addAll(data.getExtraParents());

            // Verify no duplicate parents.
            if (expectedParents.size() != new HashSet<>(expectedParents).size()) {
                duplicateParents.accept(commitId);
            }

            // Read commit object.
            Commit2 commit;
            try {
                // A commit that is missing from the repository skips only the parent comparison;
                // its duplicate check above has already run.
                commit = repo.readTree(commitId);
            } catch (MissingObjectException e) {
                // Commit missing.
                continue;
            }
            List<CommitId> actualParents = commit.getParents();

            // Verify parents.
            if (!expectedParents.stream().distinct().toList().equals(actualParents.stream().distinct().toList()))
            {
                mismatchedParents.accept(new BootConfig(commitId, actualParents, expectedParents));
            }
        }
    }

    @NotNull
    private static BigInteger toBigInteger(CommitId commitId, int csz) {
        // BigInteger(byte[]) reads the bytes as big-endian two's complement, so an ID whose first
        // byte has the high bit set gives a negative value; XOR works on either sign.
        byte[] bytes = new byte[csz];
        commitId.copyRawTo(bytes, 0);
        return new BigInteger(bytes);
    }
}
