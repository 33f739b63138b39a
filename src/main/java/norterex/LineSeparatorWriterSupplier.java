/*
 * Hands out the one LineSeparatorWriter given at construction, possibly null, on every call, never
 * creating a new one.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

public final class LineSeparatorWriterSupplier implements LineSeparatorWriterProvider {
	private final LineSeparatorWriter writer;

	public LineSeparatorWriterSupplier(@Nullable LineSeparatorWriter writer) {
		this.writer = writer;
	}

	@Override
	public LineSeparatorWriter supplyLineSeparatorWriter() {
		return this.writer;
	}
}
