package norterex;

import org.jetbrains.annotations.Nullable;

/** Opens a path or link (a repository, a URL to clone, a SmartLink) passed to the program. */
public interface LinkHandler {
    void handleUrl(@Nullable String url);
}
