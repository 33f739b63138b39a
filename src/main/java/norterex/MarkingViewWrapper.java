/*
 * Passes reads through to the wrapped source and sets the owning hunk's consumed flag first, so
 * StageHunk.hasChanges may be called afterwards.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

class MarkingViewWrapper implements ContentSource {
	final ContentSource delegate;
	final StageHunk hunk;

	MarkingViewWrapper(StageHunk hunk, ContentSource delegate) {
		this.hunk = hunk;
		this.delegate = delegate;
	}

	@Override
	public Object read(@NotNull StreamConsumer context) throws IOException, RepositoryException {
		hunk.consumed = true;
		return delegate.read(context);
	}
}
