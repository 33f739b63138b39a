/*
 * Forwards every write and flush to the wrapped stream unchanged.
 */
package norterex;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public final class DelegatingOutputStream extends OutputStream {
	private final OutputStream delegate;

	public DelegatingOutputStream(@NotNull OutputStream delegate) {
		super();
		this.delegate = delegate;
	}

	@Override
	public void write(int b) throws IOException {
		this.delegate.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		this.delegate.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		this.delegate.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		this.delegate.flush();
	}

	@Override
	public void close() throws IOException {
		// Closing only flushes, so the delegate stays open and usable after this wrapper is
		// closed; whoever created the delegate must close it.
		this.flush();
	}
}
