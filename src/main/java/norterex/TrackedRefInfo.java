package norterex;

import org.jetbrains.annotations.Nullable;

/** The common start of the tracked branches' names in the list (a remote's "origin/"), left out of each row's name. */
public interface TrackedRefInfo {
    @Nullable
    String getPrefix();
}
