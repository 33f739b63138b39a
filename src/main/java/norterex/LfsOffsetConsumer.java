package norterex;

import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/** Hands the content of an {@link LfsOffsetReader}'s blob, and the filter it came through, on to the reader's consumer. */
class LfsOffsetConsumer implements FilterAwareConsumer {
    final LfsOffsetReader reader;
    final StreamConsumer delegate;

    LfsOffsetConsumer(LfsOffsetReader reader, StreamConsumer delegate) {
        this.reader = reader;
        this.delegate = delegate;
    }

    @Override
    public void setFilterName(@NotNull String filterName) {
        if (delegate instanceof FilterAwareConsumer) {
            ((FilterAwareConsumer) delegate).setFilterName(filterName);
        }
    }

    @Override
    public Object consume(@NotNull InputStream stream) throws RepositoryException {
        return delegate.consume(stream);
    }
}
