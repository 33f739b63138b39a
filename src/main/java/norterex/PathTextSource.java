/*
 * A content source backed by a file on disk. Each read opens a fresh stream on the path, hands it
 * to the consumer, closes it afterwards and returns the consumer's result.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

class PathTextSource implements ContentSource {
    final Path path;

    PathTextSource(Path path) {
        this.path = path;
    }

    @Override
    public Object read(@NotNull StreamConsumer action) throws IOException, RepositoryException {
        try (final InputStream stream = Files.newInputStream(path)) {
            return (action.consume(stream));
        }
    }
}
