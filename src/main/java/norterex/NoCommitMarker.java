/*
 * A CommitMarker that marks nothing: the single shared instance's apply returns without reading or
 * changing the map.
 */
package norterex;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class NoCommitMarker implements CommitMarker {
    static final NoCommitMarker INSTANCE = new NoCommitMarker();

    private NoCommitMarker() {
    }

    @Override
    public void apply(@NotNull Map<CommitId, ? extends CommitEntry> nodesByCommit) {
    }
}
