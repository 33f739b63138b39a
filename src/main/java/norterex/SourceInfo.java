package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** The sides of a conflicted file as read when its solver opened (the side files are gone then): the file's name and each side's text by the path it was read from. */
final class SourceInfo {
    @NotNull
    private final String name;
    @NotNull
    private final Map<String, String> texts;

    SourceInfo(@NotNull String name, @NotNull Map<String, String> texts) {
        this.name = name;
        this.texts = Map.copyOf(texts);
    }

    @NotNull
    String getName() {
        return name;
    }

    /** The text read from the path; empty for a side that was not there. */
    @NotNull
    String read(@NotNull String path) {
        return texts.getOrDefault(path, "");
    }
}
