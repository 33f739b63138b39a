package com.miratra.norterex;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import com.miratra.norterex.transport.ssh.SshAskPassUi;

import norterex.AppState;
import norterex.RepositoryResolver;
import norterex.TabBar;

/** The services and places of the running application that its windows, commands and helpers reach. */
public final class AppContext {
    private final int pipePort;
    @NotNull
    private final SshAskPassUi askPassUi;
    private final TabBar tabBar = new TabBar();
    // Background work of the windows and commands (loading, git commands, dictation); daemon threads end with the program.
    private final ExecutorService executor = Executors.newCachedThreadPool(Thread.ofPlatform().name("NorteRex worker ", 1).daemon().factory());

    @NotNull
    private final AppState state;
    @NotNull
    private final RepositoryResolver repoResolver;

    public AppContext(int pipePort, @NotNull SshAskPassUi askPassUi, @NotNull AppState state) {
        this.pipePort = pipePort;
        this.askPassUi = askPassUi;
        this.state = state;
        this.repoResolver = new RepositoryResolver(state.getRepoMap());
    }

    /** The port of the localhost server that the helper programs talk to. */
    public int getPipePort() {
        return pipePort;
    }

    /** Asks the user for the passwords that the SSH helpers of git commands need. */
    @NotNull
    public SshAskPassUi getAskPassUi() {
        return askPassUi;
    }

    /** The settings, known repositories and window groups. */
    @NotNull
    public AppState getState() {
        return state;
    }

    /** The known repositories as the main windows look them up and open them. */
    @NotNull
    public RepositoryResolver getRepoResolver() {
        return repoResolver;
    }

    /** The open main windows and pages. */
    @NotNull
    public TabBar getTabBar() {
        return tabBar;
    }

    /** Runs background work off the UI thread. */
    @NotNull
    public ExecutorService getExecutor() {
        return executor;
    }

    /** The macOS application bundle this program runs from, or null. */
    @Nullable
    public Path getAppBundlePath() {
        return null;
    }
}
