package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the command line of a configured filter: like git, the shell runs it, with "%f" replaced by the
 * quoted path of the file.
 */
final class CommandTokenizer {
    private CommandTokenizer() {
    }

    @NotNull
    static List<String> tokenize(@NotNull String template, @NotNull RelativePath path) {
        String quoted = "'" + path.getPath().replace("'", "'\\''") + "'";
        return List.of("sh", "-c", template.replace("%f", quoted));
    }
}
