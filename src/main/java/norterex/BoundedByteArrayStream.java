/*
 * Collects written bytes into a fixed-size array, dropping whatever does not fit and remembering
 * that it did; toByteArray returns only the bytes kept.
 */
package norterex;

import java.io.OutputStream;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class BoundedByteArrayStream extends OutputStream {
	private final byte[] buffer;
	private int count;
	private boolean overflowed;

	public BoundedByteArrayStream(int size) {
		this.buffer = new byte[size];
	}

	@Override
	public void write(int b) {
		if (this.count >= this.buffer.length) {
			this.overflowed = true;
		} else {
			this.buffer[this.count++] = (byte)b;
		}

	}

	@Override
	public void write(@NotNull byte[] b, int off, int len) {
		// A write that would pass capacity keeps only the prefix that fits: with size 4, count 3
		// and len 3, one byte is copied and overflowed is set.
		if (this.count + len > this.buffer.length) {
			len = this.buffer.length - this.count;
			this.overflowed = true;
		}

		if (len <= 0) {
			return;
		}

		System.arraycopy(b, off, this.buffer, this.count, len);
		this.count += len;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(this.buffer, this.count);
	}

	public boolean hasOverflowed() {
		return this.overflowed;
	}

}
