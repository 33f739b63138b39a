package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

/** The commit graph table. */
public final class RepositoryContext {
    /** The lane colours of the graph's connectors, in order. */
    private static final int[] CONNECTORS = {
            0x2060c0, 0xc03030, 0x30a030, 0xa030a0, 0xc08000, 0x008080, 0x6040c0, 0xc06020,
            0x208040, 0xa02060, 0x607020, 0x2080c0, 0x804000, 0x4060a0, 0xa06080, 0x408060,
    };

    /** Puts the graph's connector colours into the theme, each with a paler one for hovering. */
    public static void apply(@NotNull ThemeColors theme, @NotNull Display display) {
        for (int i = 0; i < CONNECTORS.length; i++) {
            final Color color = ColorUtil.rgb(CONNECTORS[i]);
            theme.put("graph.connector." + (i + 1), color);
            theme.put("graph.connector.hover." + (i + 1), ColorUtil.derive(color, 1.0f, 0.6f));
        }
    }
}
