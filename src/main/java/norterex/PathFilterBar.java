package norterex;

import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/** The log view's filter bar of the working tree's paths: names the files the graph's working-tree row changes. */
final class PathFilterBar extends FilterBanner {
    void setPaths(@Nullable Set paths) {
        if (paths == null || paths.isEmpty()) {
            setText(null);
            return;
        }
        final String names = ((Set<?>) paths).stream().limit(5).map(String::valueOf).collect(Collectors.joining(", "));
        setText("Local changes: " + names + (paths.size() > 5 ? ", ..." : ""));
    }
}
