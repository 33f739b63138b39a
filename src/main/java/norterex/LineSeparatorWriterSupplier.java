package norterex;

import org.jetbrains.annotations.Nullable;

public final class LineSeparatorWriterSupplier implements LineSeparatorWriterProvider {
	private final ColorScheme writer;

	public LineSeparatorWriterSupplier(@Nullable ColorScheme writer) {
		this.writer = writer;
	}

	@Override
	public ColorScheme supplyLineSeparatorWriter() {
		return this.writer;
	}
}
