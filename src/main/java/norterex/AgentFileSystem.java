/*
 * Gives file operations below one normalized absolute root directory, taking RelativePath values
 * that resolvePath turns into real paths and that resolve turns back from real ones. Existence and
 * attribute checks pass NOFOLLOW_LINKS, so a symbolic link is seen as itself. Writes create,
 * append, or replace through a temporary file and an atomic move, and subRoot gives the same
 * operations for a subdirectory.
 */
package norterex;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * File access below one Agent storage directory; all paths are relative to its root and links are not followed.
 */
public final class AgentFileSystem {
    private final @NotNull Path root;

    private AgentFileSystem(@NotNull Path root) {
        // Normalized once here, so the startsWith check in resolve compares against an absolute
        // path without dot segments.
        this.root = root.toAbsolutePath().normalize();
    }

    public static @NotNull AgentFileSystem open(@NotNull Path base, @NotNull RelativePath subPath) {
        return new AgentFileSystem(RelativePath.resolveIn(base, subPath));
    }

    public @NotNull Path getRoot() {
        return root;
    }

    public @NotNull Path getPath() {
        return root;
    }

    public @NotNull AgentFileSystem subRoot(@NotNull RelativePath subPath) {
        return new AgentFileSystem(resolvePath(subPath));
    }

    public @NotNull Path resolvePath(@NotNull RelativePath path) {
        return RelativePath.resolveIn(root, path);
    }

    /** The given path, which must lie below this root, relative to the root. */
    public @NotNull RelativePath resolve(@NotNull Path path) throws IOException {
        Path normalized = path.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so with root /data/agent the path
        // /data/agentX is rejected, while /data/agent/a/../b.json normalizes to /data/agent/b.json
        // and passes.
        if (!normalized.startsWith(root)) {
            throw new IOException("Path is outside Agent storage " + root + ": " + path);
        }
        // Separators become slashes, so on Windows a\b.json comes back as a/b.json.
        return RelativePath.of(root.relativize(normalized).toString().replace(normalized.getFileSystem().getSeparator(), "/"));
    }

    public boolean exists(@NotNull RelativePath path) {
        // A dangling symbolic link still counts as existing, since the link itself is checked.
        return Files.exists(resolvePath(path), LinkOption.NOFOLLOW_LINKS);
    }

    public boolean isDirectory(@NotNull RelativePath path) {
        return Files.isDirectory(resolvePath(path), LinkOption.NOFOLLOW_LINKS);
    }

    public boolean isRegularFile(@NotNull RelativePath path) {
        return Files.isRegularFile(resolvePath(path), LinkOption.NOFOLLOW_LINKS);
    }

    public @NotNull BasicFileAttributes readAttributes(@NotNull RelativePath path) throws IOException {
        return Files.readAttributes(resolvePath(path), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
    }

    public void setLastModified(@NotNull RelativePath path, @NotNull FileTime time) throws IOException {
        Files.setLastModifiedTime(resolvePath(path), time);
    }

    public @NotNull String readText(@NotNull RelativePath path, @NotNull Charset charset) throws IOException {
        return Files.readString(resolvePath(path), charset);
    }

    public void createText(@NotNull RelativePath path, @NotNull String text, @NotNull Charset charset) throws IOException {
        // CREATE_NEW makes this fail if the file already exists.
        writeBytes(path, text.getBytes(charset), StandardOpenOption.CREATE_NEW);
    }

    public void appendText(@NotNull RelativePath path, @NotNull String text, @NotNull Charset charset) throws IOException {
        // APPEND without CREATE needs the file to exist already.
        writeBytes(path, text.getBytes(charset), StandardOpenOption.APPEND);
    }

    /** Writes the text to a temporary file first and moves it over the target. */
    public void replaceText(@NotNull RelativePath path, @NotNull String text, @NotNull Charset charset) throws IOException {
        Path target = resolvePath(path);
        // For target state.json the temporary file is state.json.tmp in the same directory, which
        // keeps the move within one file system.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.writeString(temp, text, charset);
        // The atomic move lets readers see either the old text or the complete new text, never a
        // partly written file.
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public void writeBytes(@NotNull RelativePath path, byte @NotNull [] bytes, @NotNull OpenOption... options) throws IOException {
        // With no options Files.write creates the file or truncates an existing one.
        Files.write(resolvePath(path), bytes, options);
    }

    public @NotNull FileChannel openChannel(@NotNull RelativePath path, @NotNull OpenOption... options) throws IOException {
        return FileChannel.open(resolvePath(path), options);
    }

    public void delete(@NotNull RelativePath path) throws IOException {
        try {
            // A missing file is not an error.
            Files.deleteIfExists(resolvePath(path));
        } catch (AccessDeniedException e) {
            // Only on Windows is a denied delete taken to mean the file is held open, and reported
            // as AgentFileSystemException with the original as cause; elsewhere the original
            // exception passes through.
            if (!Platform.isWindows()) {
                throw e;
            }
            throw new AgentFileSystemException("Agent storage file is in use: " + resolvePath(path), e);
        }
    }

    public void deleteRoot() throws IOException {
        // Removes only an empty root directory; a missing root is ignored.
        Files.deleteIfExists(root);
    }

    public void move(@NotNull RelativePath source, @NotNull RelativePath target) throws IOException {
        Files.move(resolvePath(source), resolvePath(target), StandardCopyOption.ATOMIC_MOVE);
    }

    public void ensureRoot() throws IOException {
        // Creates missing parent directories too and succeeds if the root already exists.
        Files.createDirectories(root);
    }

    public void walk(@NotNull RelativePath path, @NotNull FileVisitor<Path> visitor) throws IOException {
        Files.walkFileTree(resolvePath(path), visitor);
    }

    public @NotNull List<RelativePath> list(@NotNull RelativePath path) throws IOException {
        List<RelativePath> children = new ArrayList<>();
        try (Stream<Path> stream = Files.list(resolvePath(path))) {
            for (Path child : (Iterable<Path>) stream::iterator) {
                // Each child goes through resolve, so entries come back relative to the root with
                // slash separators, in the order the directory lists them.
                children.add(resolve(child));
            }
        }
        return children;
    }
}
