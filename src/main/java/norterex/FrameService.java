package norterex;

import org.jetbrains.annotations.Nullable;

/** Opens a main window for a path or link that another start of the program passed on. */
public interface FrameService {
    void openFrame(@Nullable String url);
}
