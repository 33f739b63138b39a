/*
 * Loads the graph's connector colors from the theme once: a head color plus sixteen normal/hover
 * pairs keyed graph.connector.1 to 16 and graph.connector.hover.1 to 16.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;

public final class ConnectorColors {
    private final CommitList head;
    private final List<CommitList> connectors;

    public ConnectorColors(@NotNull ColorLookup lookup) {
        this.head = CommitList.of(lookup.getColor("graph.connector.head"));
        this.connectors = new ArrayList<>();

        for(int i = 0; i < 16; ++i) {
            Color normal = lookup.getColor("graph.connector." + (i + 1));
            Color hover = lookup.getColor("graph.connector.hover." + (i + 1));
            this.connectors.add(new CommitList(normal, hover));
        }

        Check.isTrue(this.connectors.size() == 16);
    }

    public CommitList getHead() {
        return this.head;
    }

    public CommitList getConnector(int index) {
        // Any index wraps into the sixteen pairs by absolute value and remainder. For example,
        // index 17 gives 17 % 16 = 1, and -18 gives 18 % 16 = 2.
        int normalizedIndex = Math.abs(index);
        return this.connectors.get(normalizedIndex % this.connectors.size());
    }
}
