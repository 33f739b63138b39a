package norterex;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** File and stream helpers. */
public final class CanonicalPaths {
    private CanonicalPaths() {
    }

    @NotNull
    public static Path createTempFile(@NotNull String prefix, @NotNull String suffix, @NotNull Path directory) throws IOException {
        Files.createDirectories(directory);
        return Files.createTempFile(directory, prefix, suffix);
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static boolean isAbsolute(@NotNull Path path) {
        return path.isAbsolute();
    }

    /** Whether {@code path} is {@code dir} or lies below it. */
    public static boolean isUnder(@NotNull Path path, @NotNull Path dir) {
        return path.normalize().startsWith(dir.normalize());
    }

    public static boolean isWithin(@NotNull Path path, @NotNull Path dir) {
        return isUnder(path, dir);
    }

    /** Whether both paths are on the same file store (mount). */
    public static boolean isSameFileSystem(@NotNull Path path, @NotNull Path other) throws IOException {
        return Files.getFileStore(path).equals(Files.getFileStore(other));
    }

    @NotNull
    public static Path toCanonicalPath(@NotNull Path path) throws IOException {
        return path.toRealPath();
    }

    /** The canonical form of {@code path} for log lines; the path itself if it can't be resolved. */
    @NotNull
    public static String toCanonicalString(@NotNull Path path, @NotNull Logger log) {
        try {
            return path.toFile().getCanonicalPath();
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
            return path.toString();
        }
    }

    @NotNull
    public static String toDisplayString(@Nullable Object path) {
        return String.valueOf(path);
    }

    /** {@code path} with each name spelled as in the file system (which may ignore case), as a path under {@code root}. */
    @NotNull
    public static Path getCasedPath(@NotNull Path path, @NotNull Path root) {
        try {
            Path realRoot = root.toRealPath(LinkOption.NOFOLLOW_LINKS);
            Path real = path.toRealPath(LinkOption.NOFOLLOW_LINKS);
            return real.startsWith(realRoot) ? root.resolve(realRoot.relativize(real)) : path;
        } catch (IOException e) {
            return path;
        }
    }

    /** Unicode canonical composition (NFC), as file names may come decomposed. */
    @NotNull
    public static String normalize(@NotNull String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFC);
    }

    /** The directories of the PATH in {@code environment}. */
    @NotNull
    public static List<String> fromEnvironment(@NotNull Map<String, String> environment) {
        String path = environment.get("PATH");
        if (path == null) {
            path = environment.get("Path");
        }
        List<String> dirs = new ArrayList<>();
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isEmpty()) {
                    dirs.add(dir);
                }
            }
        }
        return dirs;
    }

    /** A command line for log lines: the arguments separated by spaces, those with spaces in quotes. */
    @NotNull
    public static String formatCommandLine(@NotNull Collection<?> arguments) {
        return arguments.stream().map(String::valueOf).map(arg -> arg.isEmpty() || arg.contains(" ") ? '"' + arg + '"' : arg)
                        .collect(Collectors.joining(" "));
    }

    @NotNull
    public static String formatCommand(@NotNull Collection<?> arguments) {
        return formatCommandLine(arguments);
    }

    /** The charset of that name; the default one, with a warning, if there is none. */
    @NotNull
    public static Charset getCharset(@Nullable String name, @NotNull Logger log) {
        if (name != null) {
            try {
                return Charset.forName(name);
            } catch (IllegalArgumentException e) {
                log.warn("Unsupported encoding '" + name + "'");
            }
        }
        return Charset.defaultCharset();
    }

    @NotNull
    public static Writer createWriter(@NotNull Charset charset, @NotNull CodingErrorAction errorAction, @NotNull OutputStream stream) {
        return new OutputStreamWriter(stream, charset.newEncoder().onMalformedInput(errorAction).onUnmappableCharacter(errorAction));
    }

    /** Writes the byte order mark of {@code charset}, if it has one. */
    public static void writeBom(@NotNull Charset charset, @NotNull OutputStream stream) throws IOException {
        if (charset.equals(StandardCharsets.UTF_8)) {
            stream.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        } else if (charset.equals(StandardCharsets.UTF_16BE) || charset.equals(StandardCharsets.UTF_16)) {
            stream.write(new byte[]{(byte) 0xFE, (byte) 0xFF});
        } else if (charset.equals(StandardCharsets.UTF_16LE)) {
            stream.write(new byte[]{(byte) 0xFF, (byte) 0xFE});
        }
    }

    public static void copy(@NotNull InputStream in, @NotNull OutputStream out) throws IOException {
        in.transferTo(out);
    }

    @NotNull
    public static byte[] readAll(@NotNull InputStream in) throws IOException {
        return in.readAllBytes();
    }

    @NotNull
    public static byte[] readAllBytes(@NotNull InputStream in) throws IOException {
        return in.readAllBytes();
    }

    @NotNull
    public static OutputStream openOutput(@NotNull URLConnection connection) throws IOException {
        return connection.getOutputStream();
    }

    @NotNull
    public static OutputStream openOutputStream(@NotNull URLConnection connection) throws IOException {
        return connection.getOutputStream();
    }

    @NotNull
    public static InputStream openInput(@NotNull URLConnection connection) throws IOException {
        return connection.getInputStream();
    }

    @NotNull
    public static InputStream openInputStream(@NotNull URLConnection connection) throws IOException {
        return connection.getInputStream();
    }

    /** Copies {@code source} over {@code target}. */
    public static void copyFile(@NotNull Path source, @NotNull Path target) throws IOException {
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies {@code source} over {@code target}; with {@code keepAttributes} also its attributes, and a link as a link. */
    public static void copyFile(@NotNull Path source, @NotNull Path target, boolean keepAttributes) throws IOException {
        if (keepAttributes) {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
        } else {
            copyFile(source, target);
        }
    }

    /** Deletes a file, a link or an empty directory. */
    public static void deletePath(@NotNull Path path) throws IOException {
        Files.delete(path);
    }

    public static boolean isEmptyDirectory(@NotNull Path dir) throws IOException {
        try (Stream<Path> children = Files.list(dir)) {
            return children.findAny().isEmpty();
        }
    }

    /** The entries of {@code dir}; empty if it can't be listed. */
    @NotNull
    public static List<Path> listChildren(@NotNull Path dir) {
        try (Stream<Path> children = Files.list(dir)) {
            return children.collect(Collectors.toList());
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /** All files and directories below {@code dir}, parents before their children. */
    @NotNull
    public static List<Path> walk(@NotNull Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths.filter(path -> !path.equals(dir)).collect(Collectors.toList());
        }
    }
}
