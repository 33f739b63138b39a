package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Offers the restart that brings a newly installed version up (the window's question). */
public interface RestartOffer {
    /** @param restarter the program's restarter; null while the program has none (the user then restarts by hand) */
    void offerRestart(@NotNull String version, @Nullable UpdateStateHandler restarter);
}
