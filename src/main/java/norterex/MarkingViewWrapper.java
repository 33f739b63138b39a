package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class MarkingViewWrapper implements ContentReader {
	final ContentReader delegate;
	final StageHunk hunk;

	MarkingViewWrapper(StageHunk hunk, ContentReader delegate) {
		this.hunk = hunk;
		this.delegate = delegate;
	}

	@Override
	public Object read(@NotNull ReadContext context) throws IOException {
		hunk.consumed = true;
		return delegate.read(context);
	}
}
