/*
 * Wraps raw streams in readers and writers for one charset. Malformed and unmappable input is
 * handled by the single CodingErrorAction given at construction, for both decoding and encoding.
 * The caller therefore chooses once whether bad characters are reported, replaced or ignored. The
 * line separator writer is only stored and handed back.
 */
package norterex;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reads and writes text in a charset, treating malformed and unmappable characters with the given action. */
final class ReportingDecoder implements TextCodec {
    @NotNull
    private final Charset charset;
    @Nullable
    private final LineSeparatorWriter lineSeparatorWriter;
    @NotNull
    private final CodingErrorAction errorAction;

    ReportingDecoder(@NotNull Charset charset, @Nullable LineSeparatorWriter lineSeparatorWriter, @NotNull CodingErrorAction errorAction) {
        this.charset = charset;
        this.lineSeparatorWriter = lineSeparatorWriter;
        this.errorAction = errorAction;
    }

    @Override
    @NotNull
    public Reader createReader(@NotNull InputStream inputStream) {
        // A new decoder is made for each reader, because a CharsetDecoder keeps state between
        // calls and must not be shared across streams.
        return new InputStreamReader(inputStream, charset.newDecoder().onMalformedInput(errorAction).onUnmappableCharacter(errorAction));
    }

    @Override
    @NotNull
    public Writer createWriter(@NotNull OutputStream outputStream) {
        // The encoder is likewise made per writer with the same action.
        return new OutputStreamWriter(outputStream, charset.newEncoder().onMalformedInput(errorAction).onUnmappableCharacter(errorAction));
    }

    @Override
    @Nullable
    public LineSeparatorWriter supplyLineSeparatorWriter() {
        // May be null; it is returned unchanged.
        return lineSeparatorWriter;
    }
}
