package norterex;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entry of a listed directory with the attributes read for it: {@link BasicFileAttributes} on Windows, the "unix:"
 * attribute map elsewhere, neither when it could not be read. {@link #parent} and {@link #name} are its folder and
 * file name as '/'-separated bytes, in which {@link PathComparator2} orders entries as git does.
 */
final class PathEntry {
    @NotNull
    final Path path;
    @Nullable
    final BasicFileAttributes attributes;
    @Nullable
    final Map<String, Object> attrMap;
    final byte[] parent;
    final byte[] name;

    PathEntry(@NotNull Path path, @Nullable BasicFileAttributes attributes) {
        this(path, attributes, null);
    }

    PathEntry(@NotNull Path path, @Nullable BasicFileAttributes attributes, @Nullable Map<String, Object> attrMap) {
        this.path = path;
        this.attributes = attributes;
        this.attrMap = attrMap;
        final Path parentPath = path.getParent();
        final Path fileName = path.getFileName();
        this.parent = parentPath != null ? PathNormalizer.normalize(parentPath.toString()).getBytes(StandardCharsets.UTF_8) : new byte[0];
        this.name = (fileName != null ? fileName.toString() : "").getBytes(StandardCharsets.UTF_8);
    }

    boolean isDirectory() {
        if (attributes != null) {
            return attributes.isDirectory();
        }
        return attrMap != null && Boolean.TRUE.equals(attrMap.get("isDirectory"));
    }
}
