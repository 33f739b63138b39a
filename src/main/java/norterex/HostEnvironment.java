package norterex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The machine the program runs on: its environment variables and the programs found on its PATH. */
public final class HostEnvironment {
    /** The environment variables, by name. */
    @NotNull
    public Map<String, String> getVariables() {
        return new TreeMap<>(System.getenv());
    }

    /** The program of that name on the PATH, or null. */
    @Nullable
    public Path findExecutable(@NotNull String name) {
        final String searchPath = System.getenv("PATH");
        if (searchPath == null) {
            return null;
        }
        for (String dir : searchPath.split(File.pathSeparator)) {
            if (dir.isEmpty()) {
                continue;
            }
            for (String suffix : Platform.isWindows() ? new String[] {".exe", ".cmd", ".bat"} : new String[] {""}) {
                try {
                    final Path candidate = Path.of(dir, name + suffix);
                    if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                        return candidate;
                    }
                }
                catch (InvalidPathException e) {
                    // a malformed PATH entry
                }
            }
        }
        return null;
    }
}
