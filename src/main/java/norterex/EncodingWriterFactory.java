/*
 * Writes in the charset the inherited reader detection found, so text read through createReader
 * can be written back the same way, with a BOM when one was read.
 */
package norterex;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.CodingErrorAction;

import org.jetbrains.annotations.NotNull;

public class EncodingWriterFactory extends EncodingDetectingReaderFactory implements WriterFactory {
	private final WriterFactory writerFactory;
	private final CodingErrorAction errorAction;

	public EncodingWriterFactory(@NotNull ReaderFactory readerFactory, @NotNull WriterFactory writerFactory, CodingErrorAction errorAction) {
		super(readerFactory);
		this.writerFactory = writerFactory;
		this.errorAction = errorAction;
	}

	@Override
	@NotNull
	public final Writer createWriter(@NotNull OutputStream os) throws IOException {
		// Needs a prior createReader call on this instance; without one, or when the charset
		// cannot be opened, writerFactory chooses the encoding.
		final var charset = getDetectedCharset();
		if (charset != null) {
			try {
				Writer res = CanonicalPaths.createWriter(charset, errorAction, os);
				if (hasBom())
					CanonicalPaths.writeBom(charset, os);
				return res;
			} catch (UnsupportedEncodingException unused) {
				// fall through
			}
		}
        return writerFactory.createWriter(os);
	}

}
