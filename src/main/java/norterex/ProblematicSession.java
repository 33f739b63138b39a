/*
 * Bundles a pending deletion with its branch, its agent backend and the three paths resolved for
 * it. The getters only return the record's components under get-style names.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** A pending deletion resolved against the present backends and paths: what its cleanup removes and runs. */
record ProblematicSession(@NotNull DeletionMarker marker, @NotNull BranchRef2 branch, @NotNull AgentConfig2 backend,
                          @NotNull Path commonRoot, @NotNull Path executionRootPath, @NotNull Path problematicSessionRoot) {
    @NotNull DeletionMarker getMarker() {
        return marker;
    }

    @NotNull BranchRef2 getBranch() {
        return branch;
    }

    @NotNull AgentConfig2 getBackend() {
        return backend;
    }

    @NotNull Path getCommonRoot() {
        return commonRoot;
    }

    /**
     * The execution root and the session root are separate components; nothing here derives either
     * one from the common root.
     */
    @NotNull Path getExecutionRootPath() {
        return executionRootPath;
    }

    @NotNull Path getProblematicSessionRoot() {
        return problematicSessionRoot;
    }
}
