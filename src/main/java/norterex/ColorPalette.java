package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The lane colors a graph is painted with. The default palette leaves the choice to the theme; a
 * palette created for the branches of a repository knows which commit each branch points to.
 */
public interface ColorPalette {
    static ColorPalette createDefault() {
        return new ColorPalette() {
        };
    }

    @NotNull
    static ColorPalette create(@NotNull Repository6 repository, @NotNull BranchRevisions branches, @NotNull Logger log) {
        if (log.isDebugEnabled()) {
            log.debug("Branch revisions: " + branches.getRevisions());
        }
        return new ColorPalette() {
        };
    }
}
