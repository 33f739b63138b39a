/*
 * Content source that reads one working tree file through the reader, passing its absolute path,
 * its relative path, a fixed true flag and the caller's consumer.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class FileContentSource implements ContentSource {

    final CatFilterAccess reader;
    final Path path;
    final RelativePath file;

    FileContentSource(CatFilterAccess reader, Path path, RelativePath file) {
        this.reader = reader;
        this.path = path;
        this.file = file;
    }

    @Override
    public @Nullable Object read(@NotNull StreamConsumer token) throws RepositoryException {
        return this.reader.readWorkingFile(this.path, this.file, true, token);
    }
}
