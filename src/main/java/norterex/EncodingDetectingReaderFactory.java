/*
 * Chooses a charset for a byte stream and returns a reader for it. createReader2 peeks at up to
 * three leading bytes: a UTF-16 or UTF-8 byte-order mark selects that charset and is consumed.
 * Otherwise the bytes are pushed back, and the stream goes to the delegate factory, or first
 * through a strict UTF-8 probe over a bounded prefix when BOM-less detection is on. The choice is
 * kept for getDetectedCharset and hasBom.
 */
package norterex;

import com.miratra.q.core.prop.BooleanProp;
import com.miratra.q.core.prop.PropDescBase;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EncodingDetectingReaderFactory implements ReaderFactory {
    private static final int BUFFER_SIZE = 32000;
    private static final BooleanProp detectUtf8WithoutBomOption = new DetectUtf8WithoutBomOption();
    public static final PropDescBase maxCharsOption = new MaxDetectCharsOption();
    private final ReaderFactory delegateFactory;
	private final boolean detectUtf8WithoutBom;
	private final int maxChars;
	/**
	 * Reset by each createReader2 call and set only by createCharsetReader, so both fields
	 * describe the latest call; null means the delegate chose.
	 */
	@Nullable
	private Charset detectedCharset;
	private boolean detectedWithBom;

	public static boolean isUtf8BomBytes(int b1, int b2, int b3) {
		return b1 == 0xef && b2 == 0xbb && b3 == 0xbf;
	}

	/**
	 * The (byte) casts are needed because Java bytes are signed, 0xef being -17; the result 3 lets
	 * callers skip the mark as an offset.
	 */
	public static int utf8BomLength(byte[] bytes) {
		return bytes.length >= 3 && bytes[0] == (byte) 0xef && bytes[1] == (byte) 0xbb && bytes[2] == (byte) 0xbf ? 3 : 0;
	}

	/**
	 * True only when a byte of 0x80 or more comes before any zero byte and the whole array decodes
	 * as strict UTF-8; pure ASCII gives false.
	 */
	public static boolean isValidUtf8(byte[] bytes) {
		boolean hasNonAscii = false;
		for (byte b : bytes) {
			if (b == 0)
				break;
			if (b < 0) {
				hasNonAscii = true;
				break;
			}
		}
		if (!hasNonAscii)
			return false;

		var decoder = StandardCharsets.UTF_8.newDecoder();
		// REPORT makes bad sequences throw instead of becoming U+FFFD, so the catch below is what
		// marks invalid input.
		decoder.onMalformedInput(CodingErrorAction.REPORT);
		decoder.onUnmappableCharacter(CodingErrorAction.REPORT);

		try {
			decoder.decode(ByteBuffer.wrap(bytes));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	/**
	 * Wraps an input stream with a PushbackInputStream and silently
	 * consumes a UTF-8 BOM if present.
	 */
	public static InputStream wrapForBomDetection(@NotNull InputStream inputStream) {
		try {
			// Unreading b3, b2, b1 in that order, within capacity 3, makes later reads return them
			// in their original order; a shorter stream is pushed back whole.
			final var is = new PushbackInputStream(inputStream, 3);

			// Detect and silently consume a UTF-8 BOM; other bytes are pushed back.
			final int b1 = is.read();
			if (b1 >= 0) {
				final int b2 = is.read();
				if (b2 >= 0) {
					final int b3 = is.read();
					if (b3 >= 0) {
						if (isUtf8BomBytes(b1, b2, b3))
							return is;
						is.unread(b3);
					}
					is.unread(b2);
				}
				is.unread(b1);
			}

			return is;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	public static BufferedReader newBufferedUtf8Reader(InputStream is) {
		final var pbis = wrapForBomDetection(is);
		return new BufferedReader(new InputStreamReader(pbis, StandardCharsets.UTF_8));
	}

	protected EncodingDetectingReaderFactory(@NotNull ReaderFactory delegateFactory) {
        // Both options are read once here, so later option changes do not reach this factory.
        this(delegateFactory, detectUtf8WithoutBomOption.getValue(), maxCharsOption.getValue());
    }
    
    EncodingDetectingReaderFactory(@NotNull ReaderFactory delegateFactory, boolean detectUtf8WithoutBom, int maxChars) {
        super();
        this.delegateFactory = delegateFactory;
        this.detectUtf8WithoutBom = detectUtf8WithoutBom;
        this.maxChars = maxChars;
    }

	@Override
	@NotNull
	public Reader createReader(@NotNull InputStream inputStream) throws IOException {
		return createReader2(inputStream, 0);
	}

	@NotNull
	public Reader createReader2(@NotNull InputStream inputStream, int cutoff) throws IOException {
		int effectiveMaxChars = calculateMaxChars(cutoff);

		detectedCharset = null;
		detectedWithBom = false;

		// Peek bytes come from inputStream itself; when they form a mark the reader is built on
		// inputStream with the mark consumed, otherwise they are unread into pbis, which replays
		// them before the rest.
		var pbis = new PushbackInputStream(inputStream, 3);
		final int b1 = inputStream.read();

		if (b1 >= 0)
			try {
				final int b2 = inputStream.read();

				if (b2 >= 0) {
					final boolean possibleUtf16 = b1 == 0xff && b2 == 0xfe || b1 == 0xfe && b2 == 0xff;
					if (possibleUtf16)
						try {
							// is UTF-16
							return b1 == 0xff
								? createCharsetReader("UTF-16LE", StandardCharsets.UTF_16LE, inputStream, true)
								: createCharsetReader("UTF-16BE", StandardCharsets.UTF_16BE, inputStream, true);
						} catch (UnsupportedEncodingException e) {
							// UTF-16 truly not supported
							pbis.unread(b2);
						}
					else {
						// test UTF-8 BOM start
						try {
							final int b3 = inputStream.read();
							if (b3 >= 0) {
								try {
									if (isUtf8BomBytes(b1, b2, b3)) {
										return createCharsetReader("UTF-8", StandardCharsets.UTF_8, inputStream, true);
									}
								} finally {
									// These finally blocks also run after a return, when pbis goes
									// unused; on fall-through they unread b3, b2, b1 so pbis
									// yields them in order.
									pbis.unread(b3);
								}
							}
						} finally {
							pbis.unread(b2);
						}
					}
				}
			} finally {
				pbis.unread(b1);
			}

		if (!detectUtf8WithoutBom) {
            return delegateFactory.createReader(pbis);
        }

		return createDetectingReader(pbis, effectiveMaxChars);
    }

	@Nullable
	public Charset getDetectedCharset() {
		return detectedCharset;
	}

	/**
	 * Returns true if the detected reader used a BOM.
	 */
	public boolean hasBom() {
		// Also false after a call the delegate handled, since both fields were reset.
		return detectedWithBom && detectedCharset != null;
	}

	private Reader createDetectingReader(InputStream inputStream, int effectiveMaxChars) throws IOException {
		var bufferedInputStream = new BufferedInputStream(inputStream, BUFFER_SIZE);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// First check whether text looks like UTF-8.
		boolean isUtf8 = looksLikeUtf8(new TeeInputStream(bufferedInputStream, bos), effectiveMaxChars);

		// Now return a reader which first reads the stored bytes and then the rest of the stream.
		InputStream is = new SequenceInputStream(new ByteArrayInputStream(bos.toByteArray()), bufferedInputStream);

		// UTF-8 is chosen only if the probe met a non-ASCII character without decode errors or NUL
		// characters; pure ASCII text goes to the delegate.
		if (isUtf8)
			return createCharsetReader("UTF-8", StandardCharsets.UTF_8, is, false);
        return delegateFactory.createReader(is);

	}

	private int calculateMaxChars(int cutoff) {
		// Non-positive means unlimited, so a positive value bounds the other: cutoff 0 with
		// maxChars 500 gives 500, cutoff 200 gives 200, and both 0 stays unlimited.
		if (cutoff > 0 && maxChars > 0)
			return Math.min(cutoff, maxChars);
		return Math.max(cutoff, maxChars);
    }

	@NotNull
	private Reader createCharsetReader(@NotNull String charsetName, @NotNull Charset charset, @NotNull InputStream inputStream,
                                       boolean hasBom) throws UnsupportedEncodingException {
		// The fields are set only after the reader is built, so an unsupported charset leaves the
		// reset state in place.
		var r = new InputStreamReader(inputStream, charsetName);
        detectedCharset = charset;
		detectedWithBom = hasBom;
        return r;
    }

    private boolean looksLikeUtf8(InputStream is, int effectiveMaxChars) {
        boolean hasNonAscii = false;
        var decoder = StandardCharsets.UTF_8.newDecoder();
        decoder.onMalformedInput(CodingErrorAction.REPORT);
		decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
		var maxCharsCounter = effectiveMaxChars;
        final var r = new InputStreamReader(is, decoder);
        final var buf = new char[8192];
        try {
            int len;
            // Each chunk is capped by the remaining count so the probe stops exactly at the limit:
            // with 10000, reads of 8192 then 1808 bring it to 0.
            while ((len = r.read(buf, 0, effectiveMaxChars > 0 ? Math.min(buf.length, maxCharsCounter) : buf.length)) >= 0) {
                for (int i = 0; i < len; i++) {
                    char c = buf[i];
					if (c == 0)
						return false;
					if (c >= 0x80)
						hasNonAscii = true;
				}
				if (effectiveMaxChars > 0) {
                    maxCharsCounter -= len;
					if (maxCharsCounter == 0)
						break;
				}
			}
			return hasNonAscii;
		} catch (IOException e) {
			// The REPORT decoder throws MalformedInputException, an IOException, so invalid UTF-8
			// ends here as false.
			return false;
		}
    }

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The return type lets callers write throw sneakyThrow(e), and with T inferred as
		// unchecked the compiler needs no throws clause.
		throw (T) t;
	}

}
