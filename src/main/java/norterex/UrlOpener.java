package norterex;

import org.eclipse.swt.program.Program;
import org.jetbrains.annotations.NotNull;

/** Opens a web or mail link with the system's program for it. */
public final class UrlOpener {
    private static final Logger LOG = LoggerFactory.getLogger("sc.ui.url");

    private UrlOpener() {
    }

    public static void open(@NotNull String url) {
        if (!Program.launch(url)) {
            LOG.warn("No program opens " + url);
        }
    }
}
