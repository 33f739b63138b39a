/*
 * Static helpers over java.nio.file that turn failures into one chosen style: null, false or zero
 * returns, IOException rethrown unchecked through sneakyThrow, or a BootstrapException or
 * RepositoryException. Path-building methods catch InvalidPathException from malformed strings.
 * Several queries have variants that do not follow symbolic links, readers and writers use UTF-8,
 * and on Windows real paths are adjusted for reparse points.
 */
package norterex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilePaths {

	@Deprecated
	public static Path toPath3(String path) {
		return Paths.get(path);
	}

	/**
	 * Null for a null string or one the file system rejects, such as a string holding a NUL
	 * character.
	 */
	@Nullable
	public static Path toPathOrNull(@Nullable String path) {
		if (path == null) {
			return null;
		}
		try {
			return Paths.get(path);
		} catch (InvalidPathException e1) {
			return null;
		}
	}

	public static Path toPath2(String path1, String path2) {
		return Paths.get(path1, path2);
	}

	@Nullable
	public static Path toPathOrNull(@NotNull String path1, @Nullable String path2) {
		if (path2 == null) {
			return null;
		}
		try {
			return Paths.get(path1, path2);
		} catch (InvalidPathException e) {
			return null;
		}
	}

	@NotNull
	public static Path toPathChecked(@NotNull String path) {
		Path p;
		try {
			p = Paths.get(path);
		} catch (InvalidPathException e) {
			throw sneakyThrow(new IOException(e));
		}
		return p;
	}

	public static Path resolvePath(@NotNull Path base, @NotNull String path) {
		try {
			return base.resolve(path);
		} catch (InvalidPathException e) {
			throw sneakyThrow(new IOException(e));
		}
	}

	public static Path resolvePath(@NotNull String base, @NotNull String path) {
		return resolvePath(Paths.get(base), path);
	}

	@Nullable
	public static Path resolvePathOrNull(@NotNull Path base, @NotNull String path) {
		try {
			return base.resolve(path);
		} catch (InvalidPathException e) {
			return null;
		}
	}

	/**
	 * Cross-checks resolveSibling against the java.io.File parent-plus-name result and throws
	 * BootstrapException when the two paths differ.
	 */
	public static Path resolveSiblingPath(Path file, String path) {
		Path p = file.resolveSibling(path);
		if (!Objects.equals(p, new File(file.toFile().getParentFile(), path).toPath()))
			throw new BootstrapException("resolveSibling: " + file + ", " + path);
		return p;
	}

	/**
	 * Example: dir/a.txt with suffix .bak gives dir/a.txt.bak in the same directory.
	 */
	public static Path resolveSiblingWithSuffix(Path file, String suffix) {
		return resolveSiblingPath(file, getFileNameString(file) + suffix);
	}

	public static String getFileNameString(Path path) {
		Path p2 = path.getFileName();
		// A root such as / has no file name, giving the empty string.
		return p2 != null ? p2.toString() : "";
	}

	public static String getAbsolutePathString(Path path) {
		return path.toAbsolutePath().toString();
	}

	/**
	 * 0 when the time cannot be read, for example for a missing file, which looks the same as the
	 * epoch.
	 */
	public static long getLastModifiedMillis(Path file) {
		try {
			FileTime fileTime = Files.getLastModifiedTime(file);
			return fileTime.toMillis();
		} catch (IOException e) {
			return 0;
		}
	}

	/**
	 * 0 for missing or unreadable files, the same as for empty ones.
	 */
	public static long getSize(Path file) {
		try {
			return Files.size(file);
		} catch (IOException e) {
			return 0L;
		}
	}

	/**
	 * False covers a missing file, a non-empty directory and denied access alike.
	 */
	public static boolean deleteFile(Path file) {
		try {
			Files.delete(file);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * False also when the directory already exists or its parent is missing; createDirectories
	 * accepts an existing directory.
	 */
	public static boolean createDirectory(Path file) {
		try {
			Files.createDirectory(file);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	public static boolean createDirectories(Path file) {
		try {
			Files.createDirectories(file);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	 * False only when the file already exists; other I/O errors propagate unchecked.
	 */
	public static boolean createNewFile(Path file) {
		try {
			Files.createFile(file);
		} catch (FileAlreadyExistsException ex) {
			return false;
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
		return true;
	}

	/**
	 * No copy options are passed, so an existing target makes the move fail and return false.
	 */
	public static boolean moveFile(Path sourceFile, Path targetFile) {
		try {
			Files.move(sourceFile, targetFile);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	@NotNull
	public static BufferedReader newBufferedReader(Path path, boolean forceUtf8) throws IOException {
		// Both branches decode UTF-8, but InputStreamReader replaces malformed bytes while
		// Files.newBufferedReader throws MalformedInputException, so the flag picks lenient
		// decoding; newReader behaves alike.
		if (forceUtf8)
			return new BufferedReader(new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8));
		return Files.newBufferedReader(path, StandardCharsets.UTF_8);
	}

	@NotNull
	public static Reader newReader(Path path, boolean forceUtf8) throws IOException {
		if (forceUtf8)
			return new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8);
		return Files.newBufferedReader(path, StandardCharsets.UTF_8);
	}

	public static BufferedWriter newBufferedWriter(Path path) throws IOException {
		return Files.newBufferedWriter(path, StandardCharsets.UTF_8);
	}

	public static boolean isDirectoryPath(String path) {
		try {
			return Files.isDirectory(Paths.get(path));
		} catch (InvalidPathException e) {
			return false;
		}
	}

	public static boolean existsChecked(Path file) throws IOException {
		try {
			return Files.exists(file);
		} catch (InvalidPathException ex) {
			throw new IOException(ex);
		}
	}

	public static Path getFileName(Path path) {
		try {
			// If getFileName throws StringIndexOutOfBoundsException, the BootstrapException
			// message carries the path and its UTF-8 bytes for diagnosis.
			return path.getFileName();
		} catch (StringIndexOutOfBoundsException ex) {
			throw new BootstrapException("invalid path: " + path.toString() + "\n" + Strings.appendBytes(path.toString().getBytes(StandardCharsets.UTF_8), new StringBuilder()) + "\n" + ex.getMessage(), ex);
		}
	}

	/**
	 * Follows links when checking; a regular file at dir makes createDirectories fail, and that
	 * error propagates unchecked.
	 */
	public static void createDirectoriesIfAbsent(Path dir) {
		if (isDirectory(dir))
			return;
		try {
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Follows links, so a broken link reports false while pathExistsNoFollow reports true for it.
	 */
	public static boolean pathExists(Path file) {
		return Files.exists(file);
	}

	public static boolean pathExistsNoFollow(Path file) {
		return Files.exists(file, new LinkOption[]{LinkOption.NOFOLLOW_LINKS});
	}

	public static boolean isDirectory(Path file) {
		return Files.isDirectory(file);
	}

	public static boolean isDirectoryNoFollow(Path file) {
		return Files.isDirectory(file, new LinkOption[]{LinkOption.NOFOLLOW_LINKS});
	}

	public static boolean isRegularFile(Path file) {
		return Files.isRegularFile(file);
	}

	public static boolean isRegularFileNoFollow(Path file) {
		return Files.isRegularFile(file, new LinkOption[]{LinkOption.NOFOLLOW_LINKS});
	}

	/** The target of the symbolic link at {@code link}. */
	public static String readLink(Path link) throws RepositoryException {
		try {
			return Files.readSymbolicLink(link).toString();
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** The kind of the file at {@code file}, links not followed; null if there is none. */
	@Nullable
	public static FileKind getFileKind(Path file) {
		// The link test comes first, so a link to a directory is SYMLINK; other kinds such as
		// devices give null as well.
		if (Files.isSymbolicLink(file))
			return FileKind.SYMLINK;
		if (isDirectoryNoFollow(file))
			return FileKind.DIR;
		return isRegularFileNoFollow(file) ? FileKind.FILE : null;
	}

	public static Path toRealPath(@NotNull Path path) throws IOException {
		// On Windows a non-root real path that ends in a backslash and is a reparse point loses
		// that backslash, e.g. C:\mnt\vol\ becomes C:\mnt\vol.
		Path p = path.toRealPath();
		if (!Platform.isWindows())
			return p;
		final String s = p.toString();
		if (s.endsWith("\\") && p.getNameCount() > 0 && isReparsePoint(p))
			return Path.of(s.substring(0, s.length() - 1));
		return p;
	}

	/**
	 * Reparse-point bit of the Windows file attribute word.
	 */
	private static final int FILE_ATTRIBUTE_REPARSE_POINT = 0x400;

	public static boolean isReparsePoint(@NotNull Path p) {
		if (!Platform.isWindows())
			return false;
		try {
			// Links are not followed so the bit belongs to the path itself; a non-Integer value or
			// a read error gives false.
			final Object attr = Files.getAttribute(p, "dos:attributes", LinkOption.NOFOLLOW_LINKS);
			if (!(attr instanceof Integer))
				return false;
			return (((Integer)attr).intValue() & FILE_ATTRIBUTE_REPARSE_POINT) != 0;
		} catch (IOException e) {
			return false;
		}
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The return type lets callers write throw sneakyThrow(e) so the compiler sees control
		// flow end.
		throw (T) t;
	}

}
