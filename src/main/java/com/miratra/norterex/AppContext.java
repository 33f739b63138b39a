package com.miratra.norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/** The services and places of the running application that its windows, commands and helpers reach. */
public final class AppContext {
    private final int pipePort;

    public AppContext(int pipePort) {
        this.pipePort = pipePort;
    }

    /** The port of the localhost server that the helper programs talk to. */
    public int getPipePort() {
        return pipePort;
    }

    /** The macOS application bundle this program runs from, or null. */
    @Nullable
    public Path getAppBundlePath() {
        return null;
    }
}
