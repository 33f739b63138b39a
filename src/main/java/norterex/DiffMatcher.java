package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Diffs two texts line by line and tells whether a removed or added line is accepted by the predicate;
 * the changed lines go to the output as "-" and "+" lines up to the first match.
 */
class DiffMatcher {
    private final Map decoderCache;
    private final boolean[] matched;
    private final Predicate pred;

    /**
     * @param decoderCache charsets by name, shared by the diffs of one search
     */
    DiffMatcher(@NotNull Map decoderCache, @NotNull boolean[] matched, @NotNull Predicate pred) {
        this.decoderCache = decoderCache;
        this.matched = matched;
        this.pred = pred;
    }

    void diff(@NotNull InputStream left, @NotNull InputStream right, @NotNull String charsetName, @NotNull Writer out) throws IOException {
        Charset charset = (Charset) decoderCache.computeIfAbsent(charsetName, name -> Charset.forName((String) name));
        TextBlob oldText = TextBlob.read(left, charset);
        TextBlob newText = TextBlob.read(right, charset);
        Comparison comparison = Comparison.create(oldText.getLines(), newText.getLines(), ComparisonSettings.DEFAULT);
        List<DiffChunk> chunks;
        try {
            chunks = DiffAlgorithm.changes(comparison.left, comparison.right, Long.MAX_VALUE, progress -> {
            });
        } catch (CancelledException e) {
            throw new IOException(e);
        }
        for (DiffChunk chunk : chunks) {
            write(out, '-', oldText, chunk.leftStart(), chunk.leftEnd());
            write(out, '+', newText, chunk.rightStart(), chunk.rightEnd());
            if (GraphLogFilter.matchesLineRange(oldText, chunk.leftStart(), chunk.leftEnd(), pred)
                || GraphLogFilter.matchesLineRange(newText, chunk.rightStart(), chunk.rightEnd(), pred)) {
                matched[0] = true;
                break;
            }
        }
        out.flush();
    }

    private static void write(@NotNull Writer out, char prefix, @NotNull TextBlob text, int start, int end) throws IOException {
        for (int i = start; i <= end; i++) {
            out.write(prefix + text.getLine(i) + "\n");
        }
    }
}
