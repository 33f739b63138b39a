package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/** Where the program is installed, as the default external tools need it (AppContext::getAppBundlePath). */
public interface AppEnvironment {
    /** The macOS application bundle the program runs from, or null. */
    @Nullable
    Path getBundlePath();
}
