package norterex;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Finds the program's own files: those of its installation and the class path entry a class was loaded from. */
public final class PathResolver {
    private PathResolver() {
    }

    /** The file of that name in the installation's folder, null if the installation has none. */
    @Nullable
    public static String resolveInstallFile(@NotNull String name, @NotNull HelperContext context) {
        final Path file = Bootloader.findInstallRoot().resolve(name);
        return Files.isRegularFile(file) ? file.toAbsolutePath().toString() : null;
    }

    /** The jar or class folder the class was loaded from. */
    @NotNull
    public static String getClassPath(@NotNull Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toAbsolutePath().toString();
        }
        catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
