package com.miratra.norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.miratra.norterex.transport.ssh.SshAskPassHandler;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;
import com.miratra.norterex.transport.ssh.SshPipeTransport;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.Nullable;

import norterex.Bootloader;
import norterex.Cleanup;
import norterex.IpcUtils;
import norterex.LogCommand;
import norterex.LogWindowCommand;
import norterex.MainFrameController;
import norterex.OpenFrameCommand;
import norterex.PingHandler;
import norterex.PipeServer;
import norterex.ProductInfo;
import norterex.ProductInfo2;
import norterex.Settings;
import norterex.SshPipeHandler;
import norterex.ThemeBinder;
import norterex.ThemeColors;
import norterex.ThemeDefaults;
import norterex.ThemeManager;
import norterex.UserConfigStore;

/**
 * Starts the GUI: {@code NorteRexMain [path or link]}. A program already running for the same settings folder gets the
 * path or link over its localhost server and opens it; otherwise this one opens its main window and serves the helpers.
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
        ProductInfo.init(APP_NAME, APP_NAME + " " + product.getFullVersionName(), "https://www.vendor.example/",
                String.valueOf(product.getBuildNumber()), "support@vendor.example");

        Display display = new Display();
        ThemeColors colors = new ThemeColors();
        ThemeDefaults.apply(colors);
        new ThemeBinder(display).setTheme(new ThemeManager(colors));

        ExecutorService executor = Executors.newCachedThreadPool();
        SshAskPassUiRegistry askPass = new SshAskPassUiRegistry();
        PipeServer server = new PipeServer();
        Application application = new Application(display, configDir, userConfig, executor, server.getPort());
        MainFrameController controller = new MainFrameController(application.createMainFrameContext());

        server.register(new PingHandler());
        server.register(new SshPipeHandler(new SshPipeTransport(askPass)));
        server.register(new SshAskPassHandler(askPass));
        server.register(new OpenFrameCommand(link -> controller.handleUrl(link == null || link.isEmpty() ? null : link)));
        server.register(new LogCommand(controller, executor));
        server.register(new LogWindowCommand(controller));
        server.start();
        Files.writeString(portFile, String.valueOf(server.getPort()), StandardCharsets.UTF_8);

        try {
            controller.initialize();
            executor.execute(() -> controller.openAtStartup(url, false));
            while (!display.isDisposed() && !application.isDone()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        } finally {
            Files.deleteIfExists(portFile);
            server.close();
            executor.shutdownNow();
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
}
