package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Paths of a repository as git takes them on its command line. */
final class TreeUtils {
    private TreeUtils() {
    }

    /** Literal path specs, one for each path ("." for the top folder). */
    @NotNull
    static List<String> toPaths(@NotNull Collection<RelativePath> paths) {
        final List<String> specs = new ArrayList<>();
        for (RelativePath path : paths) {
            specs.add(path.isRoot() ? "." : ":(literal)" + path.getPath());
        }
        return specs;
    }
}
