/*
 * Uses a PatchParser subclass to record what the parser reports. parseAll feeds the patch text one
 * line at a time through a LineSource wrapped in CountingLineSource and PatchLineReader. It calls
 * parse for each file header, then parseHunk to collect that file's hunks, and stops when parse
 * returns null. The callbacks build a File per header, a line list per hunk, and a prefixed string
 * per line.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PatchParserTest {

    /**
     * ranges holds the old and new LineRange of each hunk in pairs; hunks holds each hunk's lines
     * with their diff prefix.
     */
    private static final class File {
        final String oldPath;
        final String newPath;
        final List<List<String>> hunks = new ArrayList<>();
        final List<LineRange> ranges = new ArrayList<>();
        boolean noNewline;

        File(String oldPath, String newPath) {
            this.oldPath = oldPath;
            this.newPath = newPath;
        }
    }

    private static final class Parser extends PatchParser {
        @Override
        protected Object createFileHeader(String oldPath, String newPath, String oldChangeInfo, String newChangeInfo, int lineNumber) {
            return new File(oldPath, newPath);
        }

        @Override
        protected Object startChunk(Object fileHeader, ChangeBatch chunkContext, int lineNumber) {
            File file = (File) fileHeader;
            // The batch's first range is the old side and its second is the new side.
            file.ranges.add((LineRange) chunkContext.first);
            file.ranges.add((LineRange) chunkContext.second);
            List<String> lines = new ArrayList<>();
            file.hunks.add(lines);
            // The returned list is the chunk object that the parser passes back to addLine.
            return lines;
        }

        /**
         * Each line gets a prefix: " " if it is in both old and new, "-" if only in old, "\" if
         * auxiliary, and "+" otherwise.
         */
        @Override
        protected void addLine(Object chunk, PatchLine line, int lineNumber) {
            ((List<String>) chunk).add((line.isInOld() ? line.isInNew() ? " " : "-" : line.isAuxiliary() ? "\\" : "+") + line.getText());
        }

        @Override
        protected void markNoNewline(Object fileHeader, int lineNumber) {
            ((File) fileHeader).noNewline = true;
        }

        List<File> parseAll(String patch) {
            // A limit of -1 keeps the empty string after the final newline instead of dropping it.
            String[] lines = patch.split("\n", -1);
            // A one-element array acts as a mutable read index inside the anonymous source.
            int[] next = {0};
            PatchLineReader reader = new PatchLineReader(new CountingLineSource(new LineSource() {
                @Override
                public String readLine() {
                    return next[0] < lines.length ? lines[next[0]++] : null;
                }

                @Override
                public int read() {
                    // Only readLine is used on this path.
                    throw new UnsupportedOperationException();
                }
            }));
            List<File> files = new ArrayList<>();
            // Each header returned by parse has its hunks read before the next header is looked
            // for.
            for (Object file = parse(reader); file != null; file = parse(reader)) {
                parseHunk(file, reader);
                files.add((File) file);
            }
            return files;
        }
    }

    @Test
    void unifiedPatchParsesIntoFilesAndHunks() {
        String patch = """
                diff --git a/src/A.txt b/src/A.txt
                index 1111111..2222222 100644
                --- a/src/A.txt
                +++ b/src/A.txt
                @@ -1,3 +1,3 @@
                 one
                -two
                +zwei
                 three
                @@ -10,2 +10,3 @@
                 ten
                +ten and a half
                 eleven
                diff --git a/B.txt b/B.txt
                --- a/B.txt
                +++ b/B.txt
                @@ -1 +1 @@
                -old
                \\ No newline at end of file
                +new
                """;

        List<File> files = new Parser().parseAll(patch);

        assertEquals(2, files.size());
        File a = files.get(0);
        assertEquals("a/src/A.txt", a.oldPath);
        assertEquals("b/src/A.txt", a.newPath);
        assertEquals(List.of(List.of(" one", "-two", "+zwei", " three"), List.of(" ten", "+ten and a half", " eleven")), a.hunks);
        // Ranges come in old/new pairs: (1,3) and (1,3) for the first hunk, then (10,2) and
        // (10,3).
        assertEquals(List.of(new LineRange(1, 3), new LineRange(1, 3), new LineRange(10, 2), new LineRange(10, 3)), a.ranges);
        File b = files.get(1);
        // The auxiliary line's text keeps its own backslash, so the recorded string starts with
        // two backslashes.
        assertEquals(List.of(List.of("-old", "\\\\ No newline at end of file", "+new")), b.hunks);
    }

    @Test
    void hunkWithMoreLinesThanItsHeaderSaysIsRejected() {
        String patch = """
                --- a/A.txt
                +++ b/A.txt
                @@ -1,1 +1,1 @@
                -one
                -two
                +three
                """;

        // The header promises one old line, but two are removed.
        assertThrows(PatchParseException.class, () -> new Parser().parseAll(patch));
    }
}
