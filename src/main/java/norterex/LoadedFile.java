package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The text of one side of a comparison, read from its content source and split into lines. */
final class LoadedFile {
    private static final Logger LOG = LoggerFactory.getLogger("norterex.changes.load");

    @NotNull
    private final List<String> text;
    private final boolean tooLarge;
    private final boolean binary;
    @NotNull
    private final Labels lineEnding;
    @Nullable
    private final Charset encoding;

    private LoadedFile(@NotNull List<String> text, boolean tooLarge, boolean binary, @NotNull Labels lineEnding, @Nullable Charset encoding) {
        this.text = text;
        this.tooLarge = tooLarge;
        this.binary = binary;
        this.lineEnding = lineEnding;
        this.encoding = encoding;
    }

    @NotNull
    static LoadedFile load(@NotNull ReaderFactory readerFactory, @Nullable ContentSource source, @Nullable Labels expected, int maxFileSize,
                           @NotNull CancelToken cancelToken) throws IOException, CancellationException2 {
        return load(readerFactory, source, expected, null, false, maxFileSize, cancelToken);
    }

    /**
     * Reads and decodes the content. A missing source gives no lines; content larger than
     * {@code maxFileSize} bytes (when that is positive) is not read, nor decoded when binary.
     *
     * @param expected the line separator the file should have, used when the text has none
     * @param info what the repository's config says of the file: the encoding of text no encoding was detected for
     * @param decodeBinary whether binary content is decoded as text too
     */
    @NotNull
    static LoadedFile load(@NotNull ReaderFactory readerFactory, @Nullable ContentSource source, @Nullable Labels expected,
                           @Nullable FileInfo info, boolean decodeBinary, int maxFileSize,
                           @NotNull CancelToken cancelToken) throws IOException, CancellationException2 {
        CancellationException2.throwIfCancelled(cancelToken);
        final Charset configured = CanonicalPaths.getCharset(info != null && info.encoding != null ? info.encoding : Settings.DEFAULT_ENCODING, LOG);
        if (source == null) {
            return new LoadedFile(List.of(), false, false, expected != null ? expected : Labels.NONE, configured);
        }

        byte[] bytes;
        try {
            bytes = (byte[]) source.read(StreamFunctions.wrap(stream -> maxFileSize > 0 ? stream.readNBytes(maxFileSize + 1) : stream.readAllBytes()));
        } catch (RepositoryException e) {
            throw new IOException(e);
        }
        CancellationException2.throwIfCancelled(cancelToken);
        if (bytes == null) {
            bytes = new byte[0];
        }
        if (maxFileSize > 0 && bytes.length > maxFileSize) {
            return new LoadedFile(List.of(), true, BinaryDetector.isBinary(bytes), Labels.NONE, null);
        }
        if (!decodeBinary && BinaryDetector.isBinary(bytes)) {
            // in place of the text, the information for binary files (size, hash) the Changes view shows (changes.diffBinaryFiles)
            return new LoadedFile(describeBinary(bytes), false, true, Labels.LF, null);
        }

        StringBuilder content = new StringBuilder(bytes.length);
        try (Reader reader = readerFactory.createReader(new ByteArrayInputStream(bytes))) {
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) >= 0; ) {
                content.append(buffer, 0, n);
            }
        }
        List<String> lines = splitLines(content);
        Labels kind = separatorKind(lines);
        Charset detected = readerFactory instanceof EncodingDetectingReaderFactory detecting ? detecting.getDetectedCharset() : null;
        return new LoadedFile(lines, false, false, kind == Labels.NONE && expected != null ? expected : kind,
                              detected != null ? detected : configured);
    }

    @NotNull
    private static List<String> describeBinary(byte @NotNull [] bytes) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // the hash git gives the content (its blob id)
        digest.update(("blob " + bytes.length + "\0").getBytes(StandardCharsets.US_ASCII));
        return List.of("Binary file\n", "Size: " + bytes.length + " bytes\n", "Hash: " + HexFormat.of().formatHex(digest.digest(bytes)) + "\n");
    }

    /** The lines, each with its line separator. */
    @NotNull
    List<String> getText() {
        return text;
    }

    /** Whether the content was larger than the limit, and not read. */
    boolean isTooLarge() {
        return tooLarge;
    }

    boolean isBinary() {
        return binary;
    }

    @NotNull
    Labels getLineEnding() {
        return lineEnding;
    }

    /** The encoding the text was decoded with: the detected one, or else the configured one; null when it was not decoded. */
    @Nullable
    Charset getEncoding() {
        return encoding;
    }

    @NotNull
    private static List<String> splitLines(@NotNull CharSequence text) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                lines.add(text.subSequence(start, i + 1).toString());
                start = i + 1;
            }
        }
        if (start < text.length()) {
            lines.add(text.subSequence(start, text.length()).toString());
        }
        return lines;
    }

    @NotNull
    private static Labels separatorKind(@NotNull List<String> lines) {
        Labels kind = Labels.NONE;
        for (String line : lines) {
            String separator = Labels.getLabel(line);
            if (separator == null) {
                continue;
            }
            Labels lineKind = separator.equals("\r\n") ? Labels.CRLF : separator.equals("\n") ? Labels.LF : Labels.CR;
            if (kind == Labels.NONE) {
                kind = lineKind;
            } else if (kind != lineKind) {
                return Labels.MIXED;
            }
        }
        return kind;
    }
}
