/*
 * Parses NUL-separated raw diff records into a DiffStat map keyed by target path.
 * readNulTerminatedString pulls one block from the source, and parseRawDiffStat walks records that
 * each start with a colon: it splits the header on spaces, reads the status letter from the fifth
 * field, then uses readPath to take one path, or two for C and R. An empty source or a block that
 * doesn't start with a colon gives an empty DiffStat; a malformed record throws
 * BootstrapException.
 */
package norterex;

import io.vavr.collection.HashMap;
import io.vavr.collection.Map;

import lombok.SneakyThrows;

import org.jetbrains.annotations.Nullable;

public final class RawDiffStatParser
{
    public static DiffStat parseRawDiffStat(final LineSource source)
    {
        Map<String, DiffStatEntry> map = HashMap.<String, DiffStatEntry>empty();
        final String readNulTerminatedString = readNulTerminatedString(source);
        // Null means the source ended before its first character.
        if (readNulTerminatedString == null) {
            return new DiffStat((Map)map);
        }
        String pathFromRaw = null;
        String pathToRaw = null;
        boolean rename = false;
        ChangeType value = null;
        int n = 0;
        // Each pass consumes one record and leaves n just past the NUL of its last path; any text
        // after the last record that doesn't start with a colon is ignored.
        while (n < readNulTerminatedString.length() && readNulTerminatedString.charAt(n) == ':') {
            final int index = readNulTerminatedString.indexOf(0, n);
            if (index < 0) {
                throw new BootstrapException("Missing raw diff stat header terminator in '" + readNulTerminatedString + "'");
            }
            // Example: the header :100644 100644 a1 b2 R100, followed by NUL, old.txt, NUL,
            // new.txt and NUL, splits into five fields with status R100.
            final String[] split = readNulTerminatedString.substring(n + 1, index).split(" ");
            boolean exactRename = false;
            validHeader: {
                if (split.length >= 5 && !split[4].isEmpty()) {
                    final String status = split[4];
                    boolean hasTargetPath = false;
                    // The cases are the char codes of A, C, D, M and R, then T, U and X, which all
                    // map to IGNORE; only C and R carry a second path.
                    switch (status.charAt(0)) {
                        case 65: {
                            value = ChangeType.ADD;
                            hasTargetPath = false;
                            break;
                        }
                        case 67: {
                            value = ChangeType.ADD;
                            hasTargetPath = true;
                            break;
                        }
                        case 68: {
                            value = ChangeType.DELETE;
                            hasTargetPath = false;
                            break;
                        }
                        case 77: {
                            value = ChangeType.MODIFY;
                            hasTargetPath = false;
                            break;
                        }
                        case 82: {
                            value = ChangeType.RENAME;
                            hasTargetPath = true;
                            // The rename is exact only when the text after R is exactly 100, so
                            // R95 stays a plain rename.
                            if (status.substring(1).equals("100")) {
                                exactRename = true;
                            }
                            break;
                        }
                        case 84:
                        case 85:
                        case 88: {
                            value = ChangeType.IGNORE;
                            hasTargetPath = false;
                            break;
                        }
                        default: {
                            throw new BootstrapException("Invalid character '" + status.charAt(0) + "' at position 0 in '" + status + "'");
                        }
                    }
                    final PathAndIndex pathAndIndex = readPath(readNulTerminatedString, index + 1);
                    pathFromRaw = pathAndIndex.path();
                    final int afterFromPath = n = pathAndIndex.nextIndex();
                    if (hasTargetPath) {
                        PathAndIndex toPathAndIndex = readPath(readNulTerminatedString, afterFromPath);
                        pathToRaw = toPathAndIndex.path();
                        n = toPathAndIndex.nextIndex();
                    }
                    else {
                        pathToRaw = pathFromRaw;
                    }
                    // Single-path statuses reuse the source path, so rename can only be true for C
                    // or R with two different paths.
                    rename = !pathFromRaw.equals(pathToRaw);
                    break validHeader;
                }
                throw new BootstrapException("Invalid raw diff stat header '" + readNulTerminatedString.substring(n + 1, index) + "'");
            }
            // A later record with the same target path replaces the earlier entry. The flag is
            // true only for an exact rename between different paths, for example true for the R100
            // example, stored under new.txt.
            map = map.put(pathToRaw, new DiffStatEntry(pathFromRaw, pathToRaw, value, rename && exactRename));
        }
        return new DiffStat((Map)map);
    }
    
    /**
     * Returns the text up to the next NUL together with the index just past that NUL.
     */
    private static PathAndIndex readPath(final String s, final int index) {
        final int end = s.indexOf(0, index);
        if (end >= 0) {
            return new PathAndIndex(s.substring(index, end), end + 1);
        }
        throw new BootstrapException("Missing raw diff stat path terminator in '" + s + "'");
    }
    
    // Reads until the end of the stream or two consecutive NUL characters.
    @Nullable
    @SneakyThrows
    private static String readNulTerminatedString(final LineSource lineSource) {
        // The first NUL of a pair is still appended, so the block ends with the NUL that readPath
        // needs to finish the last path.
        final StringBuilder sb = new StringBuilder();
        int previous = -1;
        while (true) {
            final int current = lineSource.read();
            if (current == -1 || (previous == 0 && current == 0)) {
                break;
            }
            sb.append((char)current);
            previous = current;
        }
        // Empty only when the source returned -1 at once.
        if (sb.isEmpty()) {
            return null;
        }
        return sb.toString();
    }
}
