package norterex;

import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values of the variables the external tools' command lines may use (Tool's settings): ${git} the Git
 * executable, ${gitDir} its installation, ${norteRexDir} the program's own installation.
 */
final class ScopeLoader {
    @NotNull
    private final Map<String, String> variables = new LinkedHashMap<>();

    ScopeLoader(@NotNull AppSettings settings, @NotNull HostEnvironment host) {
        Path git = settings.getGitSettings().getExecutable();
        if (git == null) {
            git = host.findExecutable("git");
        }
        if (git != null) {
            variables.put("git", git.toString());
            // <installation>/bin/git
            final Path bin = git.toAbsolutePath().getParent();
            if (bin != null && bin.getParent() != null) {
                variables.put("gitDir", bin.getParent().toString());
            }
        }
        final Path installation = getInstallation();
        if (installation != null) {
            variables.put("norteRexDir", installation.toString());
        }
    }

    @NotNull
    Map<String, String> getVariables() {
        return variables;
    }

    @NotNull
    Collection<String> getNames() {
        return variables.keySet();
    }

    @NotNull
    String getTitle() {
        return "Variables";
    }

    /** The folder the program's classes (or its jar) are in. */
    @Nullable
    private static Path getInstallation() {
        try {
            final Path location = Path.of(ScopeLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return location.getParent();
        }
        catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }
}
