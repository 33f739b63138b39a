package com.miratra.norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import com.miratra.norterex.transport.ssh.SshAskPassHandler;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;
import com.miratra.norterex.transport.ssh.SshPipeTransport;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.Nullable;

import norterex.AppSettings;
import norterex.AppState;
import norterex.GitBlameOpener;
import norterex.Bootloader;
import norterex.Cleanup;
import norterex.ConfigFormat;
import norterex.DeepGitOpener;
import norterex.ErrorReporter;
import norterex.IpcUtils;
import norterex.LogCommand;
import norterex.LogWindowCommand;
import norterex.MainFrameController;
import norterex.MainFrameListener;
import norterex.OpenFrameCommand;
import norterex.PingHandler;
import norterex.PipeServer;
import norterex.RepoMap;
import norterex.RepositoryLoader;
import norterex.RepositoryStore;
import norterex.ProductInfo;
import norterex.ProductInfo2;
import norterex.Settings;
import norterex.SshPipeHandler;
import norterex.ThemeBinder;
import norterex.ThemeManager;
import norterex.UserConfigStore;
import norterex.WindowGroups;
import norterex.WindowState;

/**
 * Starts the GUI: {@code NorteRexMain [path or link]}. A program already running for the same settings folder gets the
 * path or link over its localhost server; otherwise this one opens its main window and serves the helper programs
 * until the last window closes.
 */
public final class NorteRexMain {
    private static final String APP_NAME = "NorteRex";

    private NorteRexMain() {
    }

    public static void main(String[] args) throws Exception {
        Path configDir = Bootloader.configDir(APP_NAME, APP_NAME);
        run(configDir, args.length > 0 ? args[0] : null);
    }

    // No DeepGit window is part of this program: its opener shows none (null, as the opener's contract allows).
    private static final DeepGitOpener NO_DEEP_GIT = (key, line, commit, context, reporter) -> null;

    /**
     * Runs the program with its settings in {@code configDir}: hands the path or link to the program already running
     * for that folder, else opens the main window on it and runs until the last window closes.
     */
    static void run(Path configDir, @Nullable String url) throws Exception {
        Files.createDirectories(configDir);
        Path portFile = configDir.resolve("port");
        if (passToRunning(portFile, url)) {
            return;
        }

        UserConfigStore userConfig = new UserConfigStore(configDir.resolve("settings.properties"));
        Settings.setStore(userConfig);
        ProductInfo2 product = ProductInfo2.getInstance();
        // set once a process: a later run in the same process (a restart, as the tests make) keeps the first values
        if (ProductInfo.getAppName() == null) {
            ProductInfo.init(APP_NAME, product.getFullVersionName(), "https://www.vendor.example/",
                    String.valueOf(product.getBuildNumber()), "support@vendor.example");
        }

        Display display = new Display();
        // the whole colour table of the theme the user chose (unset: like the system): the display's system colours, the
        // theme's entries, the graph's and the fixed ones
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display,
                new AppSettings(userConfig).getGeneralSettings().getString("theme"))));

        SshAskPassUiRegistry askPass = new SshAskPassUiRegistry();
        PipeServer server = new PipeServer();
        // the main windows of the last session (repositories.yml), whose repositories become known for a start without
        // a path to reopen them; the open ones are written there when the last closes
        RepositoryStore repositoryStore = RepositoryStore.create(configDir, ConfigFormat.YAML, new HashSet());
        Collection<WindowState> lastWindows = repositoryStore.getWindowStateStore().loadWindowStates();
        RepoMap repoMap = new RepoMap();
        for (WindowState window : lastWindows) {
            for (Path path : (Collection<Path>) window.getRepositories()) {
                RepositoryLoader.load(path, repoMap);
            }
        }
        AppContext app = new AppContext(server.getPort(), askPass, new AppState(new AppSettings(userConfig), repoMap,
                new WindowGroups(lastWindows, List.of(), repositoryStore.getWindowStateStore())));
        MainFrameController controller = new MainFrameController(app, new GitBlameOpener(), NO_DEEP_GIT);

        server.register(new PingHandler());
        server.register(new SshPipeHandler(new SshPipeTransport(askPass)));
        server.register(new SshAskPassHandler(askPass));
        server.register(new com.miratra.norterex.transport.askpass.GitCredentialsHandler(askPass, new com.miratra.norterex.transport.askpass.CredentialStore()));
        // a start without a path or link sends an empty one: it only brings the program to the front
        server.register(new OpenFrameCommand(link -> controller.handleUrl(link == null || link.isEmpty() ? null : link)));
        server.register(new LogCommand(controller, app.getExecutor()));
        server.register(new LogWindowCommand(controller));
        server.start();
        Files.writeString(portFile, String.valueOf(server.getPort()), StandardCharsets.UTF_8);

        try {
            controller.initialize();
            // the start-up checks and the first window are made off the UI thread, which they return to
            app.getExecutor().execute(() -> {
                try {
                    controller.openAtStartup(url, false);
                } catch (RuntimeException e) {
                    Cleanup.asyncExec(() -> {
                        throw e;
                    });
                }
            });
            boolean windowOpened = false;
            while (!display.isDisposed()) {
                if (display.getShells().length > 0) {
                    windowOpened = true;
                } else if (windowOpened) {
                    break;
                }
                try {
                    if (!display.readAndDispatch()) {
                        display.sleep();
                    }
                } catch (RuntimeException e) {
                    // reported as Cleanup.runSafely reports the UI thread's tasks; the program goes on
                    ErrorReporter.report(e);
                }
            }
        } finally {
            Files.deleteIfExists(portFile);
            server.close();
            Cleanup.runAll();
            // the program's one main-window controller ends with the run
            MainFrameListener.CURRENT.compareAndSet(controller, null);
            if (!display.isDisposed()) {
                display.dispose();
            }
        }
    }

    /** Sends the path or link to the program whose port the settings folder holds; false if none answers. */
    private static boolean passToRunning(Path portFile, @Nullable String url) {
        try {
            int port = Integer.parseInt(Files.readString(portFile, StandardCharsets.UTF_8).trim());
            if (!List.of("ok").equals(IpcUtils.sendRequest(port, "ping", 1, new String[0]))) {
                return false;
            }
            return List.of("ok").equals(IpcUtils.sendRequest(port, "open-frame", 1, new String[]{url != null ? url : ""}));
        } catch (IOException | NumberFormatException e) {
            return false;
        }
    }
}
