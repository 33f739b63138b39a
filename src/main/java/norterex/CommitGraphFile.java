/*
 * Reads one commit-graph file through a read-only memory map and answers lookups on it. The
 * constructor checks the header and finds the chunk offsets in the table of contents. It then
 * takes the commit count from the last fanout entry and checks that the base layers passed in
 * match the checksums the file lists. indexOf finds a commit's local index by binary search within
 * its fanout bucket. readCommit decodes that index's record and turns parent positions into ids
 * through commitAt, which hands positions below baseCount down to the last base layer.
 */
package norterex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One commit-graph file (a single "commit-graph" or one layer of a chain): commit ids with tree, parents,
 * generation number and commit time. Parent positions count the commits of the base layers first.
 */
public final class CommitGraphFile {
    private static final int SIGNATURE = 0x43475048; // "CGPH"
    private static final int CHUNK_OID_FANOUT = 0x4f494446; // "OIDF"
    private static final int CHUNK_OID_LOOKUP = 0x4f49444c; // "OIDL"
    private static final int CHUNK_COMMIT_DATA = 0x43444154; // "CDAT"
    private static final int CHUNK_EXTRA_EDGES = 0x45444745; // "EDGE"
    private static final int CHUNK_BASE = 0x42415345; // "BASE"
    /**
     * Parent value meaning no parent; OCTOPUS is the high bit that marks a second-parent value as
     * an extra-edges index and, in the edge list, marks the last entry.
     */
    private static final int NO_PARENT = 0x70000000;
    private static final int OCTOPUS = 0x80000000;

    @NotNull private final Path file;
    @NotNull private final CommitGraphFile[] baseGraphs;
    @NotNull private final CommitLabels labels;
    private final int idLength;
    /**
     * Not final only so close can drop the mapping.
     */
    private ByteBuffer data;
    private final int count;
    /**
     * Commits in all base layers, taken from the last base layer, whose count already includes its
     * own bases; positions below it belong to the bases.
     */
    private final int baseCount;
    private final int fanoutOffset;
    private final int lookupOffset;
    private final int commitDataOffset;
    private final int extraEdgesOffset;

    public CommitGraphFile(@NotNull Path file, @NotNull CommitGraphFile[] baseGraphs, @NotNull CommitLabels labels) throws IOException {
        this.file = file;
        this.baseGraphs = baseGraphs;
        this.labels = labels;
        this.idLength = labels.getIdLength();
        // The channel can be closed right after mapping, because the mapped buffer stays readable.
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            this.data = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }
        // The file must at least hold the 8-byte header and the trailing checksum of idLength
        // bytes.
        if (data.capacity() < 8 + idLength || data.getInt(0) != SIGNATURE) {
            throw error("not a commit-graph file");
        }
        if (data.get(4) != 1) {
            throw error("unsupported version " + data.get(4));
        }
        int hashVersion = data.get(5);
        // Hash version 1 goes with 20-byte ids and 2 with any other length, so a file written for
        // the other hash kind is refused.
        if (hashVersion != (idLength == 20 ? 1 : 2)) {
            throw error("unexpected hash version " + hashVersion);
        }
        int chunkCount = data.get(6) & 0xff;
        int baseGraphCount = data.get(7) & 0xff;
        if (baseGraphCount != baseGraphs.length) {
            throw error("expected " + baseGraphs.length + " base graphs, found " + baseGraphCount);
        }
        int fanout = -1;
        int lookup = -1;
        int commitData = -1;
        int extraEdges = -1;
        int base = -1;
        // Each table entry is 12 bytes, starting at offset 8: a 4-byte chunk id, then an 8-byte
        // file offset, so entry 2 has its id at 32 and its offset at 36. Unknown ids are skipped.
        for (int i = 0; i < chunkCount; i++) {
            int id = data.getInt(8 + 12 * i);
            int offset = (int) data.getLong(8 + 12 * i + 4);
            if (id == CHUNK_OID_FANOUT) {
                fanout = offset;
            } else if (id == CHUNK_OID_LOOKUP) {
                lookup = offset;
            } else if (id == CHUNK_COMMIT_DATA) {
                commitData = offset;
            } else if (id == CHUNK_EXTRA_EDGES) {
                extraEdges = offset;
            } else if (id == CHUNK_BASE) {
                base = offset;
            }
        }
        if (fanout < 0 || lookup < 0 || commitData < 0) {
            throw error("missing required chunk");
        }
        this.fanoutOffset = fanout;
        this.lookupOffset = lookup;
        this.commitDataOffset = commitData;
        this.extraEdgesOffset = extraEdges;
        // Fanout entry b counts the ids whose first byte is at most b, so entry 255 is this file's
        // total.
        this.count = data.getInt(fanout + 4 * 255);
        this.baseCount = baseGraphs.length > 0 ? baseGraphs[baseGraphs.length - 1].getCommitCount() : 0;
        for (int i = 0; i < baseGraphs.length; i++) {
            // The BASE chunk lists the base layers' checksums in chain order, and each must equal
            // the checksum of the layer given at the same index. A missing chunk fails whenever
            // base layers are given.
            if (base < 0 || !idAt(base + i * idLength).equals(baseGraphs[i].getChecksum())) {
                throw error("base graph " + i + " does not match the chain");
            }
        }
    }

    /** The checksum at the end of the file, which also names a layer of a chain. */
    @NotNull
    public CommitId getChecksum() {
        return idAt(data.capacity() - idLength);
    }

    /** The number of commits of this file and its base layers. */
    public int getCommitCount() {
        return baseCount + count;
    }

    /** The commits of this file, without its base layers. */
    @NotNull
    public List<CommitId> getCommitIds() {
        List<CommitId> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ids.add(idAt(lookupOffset + i * idLength));
        }
        return ids;
    }

    /** The index of the commit in this file (not its base layers), or -1. */
    public int indexOf(@NotNull CommitId id) {
        int first = id.getByte(0);
        // The bucket for first byte b runs from fanout[b-1] to fanout[b]-1. For example, first
        // byte 5 with fanout[4]=10 and fanout[5]=13 searches indexes 10 to 12; byte 0 starts at 0.
        int low = first == 0 ? 0 : data.getInt(fanoutOffset + 4 * (first - 1));
        int high = data.getInt(fanoutOffset + 4 * first) - 1;
        byte[] raw = new byte[idLength];
        id.copyRawTo(raw, 0);
        // Ids in the lookup chunk are sorted by unsigned bytes, the order compare uses; base
        // layers are not searched.
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int cmp = compare(lookupOffset + middle * idLength, raw);
            if (cmp < 0) {
                low = middle + 1;
            } else if (cmp > 0) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        return -1;
    }

    /** Fills the data of the commit at the index of this file. */
    public void readCommit(int index, @NotNull CommitData commitData) throws IOException {
        // Each record is the tree id, then four ints: first parent, second parent, and two words
        // holding generation and time.
        int offset = commitDataOffset + index * (idLength + 16);
        CommitId treeId = idAt(offset);
        int parent1 = data.getInt(offset + idLength);
        int parent2 = data.getInt(offset + idLength + 4);
        int high = data.getInt(offset + idLength + 8);
        long low = data.getInt(offset + idLength + 12) & 0xffffffffL;
        // The top 30 bits of the third int are the generation, and its low 2 bits are the top of a
        // 34-bit time; high = 0xD gives generation 3 and a time of 2^32 plus the fourth int.
        int generation = high >>> 2;
        long commitTime = (long) (high & 0x3) << 32 | low;
        CommitId firstParent = parent1 == NO_PARENT ? null : commitAt(parent1);
        CommitId secondParent = null;
        List<CommitId> extraParents = null;
        // With OCTOPUS set, the rest of parent2 is an index into the extra edges. Entries are read
        // up to and including the one with OCTOPUS set; all of them go to extraParents, while
        // secondParent stays null.
        if ((parent2 & OCTOPUS) != 0) {
            if (extraEdgesOffset < 0) {
                throw error("octopus merge without extra edges");
            }
            extraParents = new ArrayList<>();
            int edge = extraEdgesOffset + 4 * (parent2 & 0x7fffffff);
            while (true) {
                int value = data.getInt(edge);
                extraParents.add(commitAt(value & 0x7fffffff));
                if ((value & OCTOPUS) != 0) {
                    break;
                }
                edge += 4;
            }
        } else if (parent2 != NO_PARENT) {
            secondParent = commitAt(parent2);
        }
        commitData.fill(idAt(lookupOffset + index * idLength), treeId, generation, commitTime, firstParent, secondParent, extraParents);
    }

    /**
     * After close the mapping is no longer referenced, so close must be the last call on this
     * object.
     */
    public void close() {
        data = null;
    }

    /** The id of the commit at a position counting the base layers first. */
    @NotNull
    private CommitId commitAt(int position) throws IOException {
        // The last base layer resolves the position itself, handing it further down when it falls
        // in that layer's own bases. With bases of 100 and 50 commits, position 120 reaches the
        // second layer as its local index 20.
        if (position < baseCount) {
            return baseGraphs[baseGraphs.length - 1].commitAt(position);
        }
        // Positions past this file's commits are rejected rather than read from another chunk.
        if (position - baseCount >= count) {
            throw error("invalid commit position " + position);
        }
        return idAt(lookupOffset + (position - baseCount) * idLength);
    }

    @NotNull
    private CommitId idAt(int offset) {
        byte[] raw = new byte[idLength];
        data.get(offset, raw);
        return labels.fromBytes(raw);
    }

    private int compare(int offset, byte[] raw) {
        for (int i = 0; i < raw.length; i++) {
            // Bytes are compared unsigned, so 0x80 and above sort after 0x7f.
            int cmp = Integer.compare(data.get(offset + i) & 0xff, raw[i] & 0xff);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    @NotNull
    private IOException error(@NotNull String message) {
        // Every format error names the file and is raised as an IOException, the same type as read
        // failures.
        return new IOException("Invalid commit-graph file '" + file + "': " + message);
    }
}
