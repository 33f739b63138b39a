package norterex;

import java.nio.file.FileSystems;

/** The platform's path handling, set up once before the file tree's paths are normalized. */
final class PathSupport {
    private static volatile String separator;

    private PathSupport() {
    }

    static void ensureLoaded() {
        if (separator == null) {
            separator = FileSystems.getDefault().getSeparator();
        }
    }
}
