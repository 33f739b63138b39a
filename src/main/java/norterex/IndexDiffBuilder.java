package norterex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** Reads how the index and the work tree have the paths the specs name. */
final class IndexDiffBuilder {
    private IndexDiffBuilder() {
    }

    /** Every path the index or git's status knows below the specs (a path of neither is left out). */
    @NotNull
    static Map<RelativePath, DiffEntry> build(@NotNull List<String> pathSpecs, @NotNull RepositoryIndex index) throws RepositoryException {
        final Map<RelativePath, String> modes = index.readModes(pathSpecs);
        final Map<RelativePath, String> status = index.readStatus(pathSpecs);
        final Map<RelativePath, DiffEntry> entries = new LinkedHashMap<>();
        for (Map.Entry<RelativePath, String> entry : modes.entrySet()) {
            final String code = status.getOrDefault(entry.getKey(), "  ");
            entries.put(entry.getKey(), new DiffEntry(new IndexState(entry.getValue(), IndexStatus.of(code.charAt(0))), WorkStatus.of(code.charAt(1))));
        }
        for (Map.Entry<RelativePath, String> entry : status.entrySet()) {
            final String code = entry.getValue();
            if (!entries.containsKey(entry.getKey())) {
                // not in the index: untracked, ignored, or deleted from it
                final boolean inIndex = code.charAt(0) != '?' && code.charAt(0) != '!';
                entries.put(entry.getKey(), new DiffEntry(inIndex ? new IndexState("", IndexStatus.of(code.charAt(0))) : null,
                                                          WorkStatus.of(code.charAt(1))));
            }
        }
        return entries;
    }
}
