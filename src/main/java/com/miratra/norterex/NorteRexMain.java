package com.miratra.norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import com.miratra.norterex.transport.ssh.SshAskPassHandler;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;
import com.miratra.norterex.transport.ssh.SshPipeTransport;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import norterex.AppSettings;
import norterex.AppState;
import norterex.Bootloader;
import norterex.Cleanup;
import norterex.IpcUtils;
import norterex.OpenFrameCommand;
import norterex.PingHandler;
import norterex.PipeServer;
import norterex.RepoMap;
import norterex.ProductInfo;
import norterex.ProductInfo2;
import norterex.Settings;
import norterex.SshPipeHandler;
import norterex.Repository5;
import norterex.Tab;
import norterex.TabMode;
import norterex.ThemeBinder;
import norterex.ThemeManager;
import norterex.UserConfigStore;
import norterex.WidgetSetup;
import norterex.WindowGroups;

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
        String url = args.length > 0 ? args[0] : null;
        Path configDir = Bootloader.configDir(APP_NAME, APP_NAME);
        Files.createDirectories(configDir);
        Path portFile = configDir.resolve("port");
        if (passToRunning(portFile, url)) {
            return;
        }

        UserConfigStore userConfig = new UserConfigStore(configDir.resolve("settings.properties"));
        Settings.setStore(userConfig);
        ProductInfo2 product = ProductInfo2.getInstance();
        ProductInfo.init(APP_NAME, product.getFullVersionName(), "https://www.vendor.example/",
                String.valueOf(product.getBuildNumber()), "support@vendor.example");

        Display display = new Display();
        // the whole colour table: the display's system colours, the light theme's entries, the graph's and the fixed ones
        new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));

        SshAskPassUiRegistry askPass = new SshAskPassUiRegistry();
        PipeServer server = new PipeServer();
        AppContext app = new AppContext(server.getPort(), askPass,
                new AppState(new AppSettings(userConfig), new RepoMap(), new WindowGroups(List.of(), List.of())));
        MainFrame frame = new MainFrame(app);

        server.register(new PingHandler());
        server.register(new SshPipeHandler(new SshPipeTransport(askPass)));
        server.register(new SshAskPassHandler(askPass));
        server.register(new OpenFrameCommand(link -> Cleanup.asyncExec(frame::activate, frame)));
        server.start();
        Files.writeString(portFile, String.valueOf(server.getPort()), StandardCharsets.UTF_8);

        try {
            frame.show();
            while (!display.isDisposed() && display.getShells().length > 0) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } finally {
            Files.deleteIfExists(portFile);
            server.close();
            Cleanup.runAll();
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

    /** The main window until StandardView, which fills it with the repository tabs and panes, comes into the build. */
    private static final class MainFrame extends Tab {
        MainFrame(@NotNull AppContext app) {
            super(app, "std", TabMode.standard);
            init();
            setTitle("");
        }

        @NotNull
        @Override
        protected Control createContent(@NotNull Composite parent) {
            return WidgetSetup.createComposite(parent);
        }

        @NotNull
        @Override
        public Set<Repository5> getRepositories() {
            return Set.of();
        }

        @Override
        public void addRepositories(@NotNull Set repositories, @Nullable Repository5 active, boolean select,
                                    boolean activate) {
            throw new UnsupportedOperationException("no repository panes yet");
        }
    }
}
