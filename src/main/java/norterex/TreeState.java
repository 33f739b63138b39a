package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A snapshot of the file-type settings: which language a file name has. A new snapshot is taken on each change. */
public final class TreeState {
    @NotNull
    private final List<PatternEntry> patterns;

    public TreeState(@NotNull List<PatternEntry> patterns) {
        this.patterns = List.copyOf(patterns);
    }

    @NotNull
    public Language languageFor(@Nullable String fileName) {
        if (fileName != null) {
            for (PatternEntry entry : patterns) {
                if (entry.matches(fileName)) {
                    return entry.getLanguage();
                }
            }
        }
        return Language.None;
    }
}
