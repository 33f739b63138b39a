package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The legacy colouring of the log's commits (Options > Legacy): every branch, HEAD's too, takes its colour from the
 * connector palette by its name, so that the colours vary from branch to branch without HEAD standing out.
 */
public final class VaryingColorStyle extends CommitColorProvider {
    public VaryingColorStyle(@Nullable GraphModel graph, @NotNull RefColorProvider refColors, @NotNull ColorLookup colorLookup) {
        super(graph, refColors, colorLookup, (ref, connectors) -> connectors.getConnector(ref.getName().hashCode()));
    }
}
