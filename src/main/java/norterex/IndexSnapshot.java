/*
 * Parses a git index file into an unmodifiable entry list and a lookup by path. read checks the
 * header and then walks the entries in file order, each one starting where the previous one ended;
 * version 4 also rebuilds each path from the previous one. The constructor groups the entries by
 * path, so getEntry and findEntry scan only that path's stages.
 */
package norterex;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The entries of the git index ("index" file, versions 2 to 4) as read at one time.
 */
public final class IndexSnapshot {
    private static final int SIGNATURE = 0x44495243; // "DIRC"

    @NotNull private final List<IndexEntry> entries;
    /**
     * Holds each path's entries in index order; a list is created only when an entry is added to
     * it, so findEntry's get(0) always finds one.
     */
    @NotNull private final Map<RelativePath, List<IndexEntry>> byPath = new HashMap<>();

    private IndexSnapshot(@NotNull List<IndexEntry> entries) {
        this.entries = Collections.unmodifiableList(entries);
        for (IndexEntry entry : entries) {
            byPath.computeIfAbsent(entry.getPath(), path -> new ArrayList<>(1)).add(entry);
        }
    }

    /** Reads the index file; a missing file is an empty index. */
    @NotNull
    static IndexSnapshot read(@NotNull Path file, @NotNull CommitLabels labels) throws StorageException {
        if (!Files.isRegularFile(file)) {
            return new IndexSnapshot(new ArrayList<>());
        }
        ByteBuffer data;
        try {
            data = ByteBuffer.wrap(Files.readAllBytes(file));
        } catch (IOException e) {
            throw new StorageException(e);
        }
        try {
            // The header holds the signature at byte 0, the version at 4 and the entry count at 8,
            // and entries start at byte 12. Any read past the end, including nulAt running off an
            // unterminated path, throws IndexOutOfBoundsException, which is reported as a
            // truncated file.
            if (data.getInt(0) != SIGNATURE) {
                throw new StorageException("Invalid index file " + file);
            }
            int version = data.getInt(4);
            if (version < 2 || version > 4) {
                throw new StorageException("Unsupported index version " + version + " of " + file);
            }
            int count = data.getInt(8);
            int idLength = labels.getIdLength();
            List<IndexEntry> entries = new ArrayList<>(count);
            int position = 12;
            byte[] previousPath = new byte[0];
            for (int i = 0; i < count; i++) {
                int start = position;
                int mode = data.getInt(start + 24);
                CommitId id = labels.fromBytes(Arrays.copyOfRange(data.array(), start + 40, start + 40 + idLength));
                // Each entry has the mode at offset 24, the size at 36 and the object id at 40,
                // whose length comes from the labels, followed by 16-bit flags; versions 3 and up
                // add two more flag bytes when bit 0x4000 is set.
                int flags = data.getShort(start + 40 + idLength) & 0xffff;
                position = start + 40 + idLength + 2;
                if (version >= 3 && (flags & 0x4000) != 0) {
                    position += 2;
                }
                byte[] path;
                if (version == 4) {
                    // the path drops the last N bytes of the previous path and appends a NUL-terminated suffix
                    int c = data.get(position++) & 0xff;
                    int strip = c & 0x7f;
                    // The strip count uses 7-bit groups, big-endian, where a set high bit means
                    // another byte follows, and each continuation adds one before shifting: bytes
                    // 0x80 0x05 give (0 + 1) << 7 | 5 = 133.
                    while ((c & 0x80) != 0) {
                        c = data.get(position++) & 0xff;
                        strip = (strip + 1) << 7 | c & 0x7f;
                    }
                    int end = nulAt(data, position);
                    byte[] prefix = Arrays.copyOf(previousPath, previousPath.length - strip);
                    path = new byte[prefix.length + end - position];
                    System.arraycopy(prefix, 0, path, 0, prefix.length);
                    System.arraycopy(data.array(), position, path, prefix.length, end - position);
                    position = end + 1;
                } else {
                    int end = nulAt(data, position);
                    // With a 20-byte id the fixed part is 62 bytes; a 3-byte path in an entry at
                    // offset 12 ends at 77, and (65 + 8) & ~7 = 72 moves the next entry to 84,
                    // leaving at least one NUL after the path.
                    path = Arrays.copyOfRange(data.array(), position, end);
                    // entries are NUL-padded to a multiple of 8 bytes
                    position = start + ((end - start + 8) & ~7);
                }
                previousPath = path;
                // The stage is flag bits 12 and 13, so it is always 0 to 3 and indexes the four
                // IndexStage constants directly.
                IndexStage stage = IndexStage.values()[flags >> 12 & 3];
                // The modification time is seconds times 10^9 plus the nanosecond field, with both
                // 32-bit fields read unsigned.
                long modified = (data.getInt(start + 8) & 0xffffffffL) * 1_000_000_000L + (data.getInt(start + 12) & 0xffffffffL);
                long size = data.getInt(start + 36) & 0xffffffffL;
                entries.add(new IndexEntry(RelativePath.of(new String(path, StandardCharsets.UTF_8)), stage, FileModeType.fromBits(mode), id,
                                           modified, size));
            }
            return new IndexSnapshot(entries);
        } catch (IndexOutOfBoundsException e) {
            throw new StorageException("Truncated index file " + file);
        }
    }

    private static int nulAt(@NotNull ByteBuffer data, int position) {
        while (data.get(position) != 0) {
            position++;
        }
        return position;
    }

    /** All entries, in the index's order. */
    @NotNull
    public List<IndexEntry> getEntries() {
        return entries;
    }

    /** The entry of the path at the stage, or null. */
    @Nullable
    public IndexEntry getEntry(@NotNull RelativePath path, @NotNull IndexStage stage) {
        for (IndexEntry entry : byPath.getOrDefault(path, List.of())) {
            if (entry.getStage() == stage) {
                return entry;
            }
        }
        return null;
    }

    /** The first entry of the path at any stage, or null. */
    @Nullable
    public IndexEntry findEntry(@NotNull RelativePath path) {
        List<IndexEntry> found = byPath.get(path);
        return found != null ? found.get(0) : null;
    }
}
