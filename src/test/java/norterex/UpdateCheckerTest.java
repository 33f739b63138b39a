/*
 * Runs Help's update check end to end. check() starts the update server from stubs/update-server
 * with a version, a build and the release folder, points the update settings at the port it
 * prints, and runs UpdateChecker.checkNow against a proxy that records the window-side calls in
 * order. The first test builds an installed app folder with checksums and a newer release, then
 * expects the release installed, old files removed and a restart offered, and later an "identical
 * build" result. The second runs the same check in a child JVM started from a lib folder built
 * from the class path. The last two start the main window and the startup check.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SshAskPassUiRegistry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Help > Check for New Version against the update server's stand-in (stubs/update-server). */
class UpdateCheckerTest {
    @TempDir
    Path temp;

    /**
     * Call names recorded by the proxy and the restart handler; check() clears the list each time
     * and returns a copy of it.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    void newerVersionIsStagedInstalledAndTheRestartOfferedElseNoneIsSaid() throws Exception {
        // the running installation (its jar names it) lists its files' checksums; the new version drops lib/old.txt
        final Path app = temp.resolve("app");
        Files.writeString(Files.createDirectories(app.resolve("lib")).resolve("old.txt"), "old");
        Files.writeString(app.resolve("norterex.jar"), "old jar");
        // Each checksums line is a SHA-256 digest, a tab, and a path relative to the app folder;
        // both files of the running installation are listed.
        Files.writeString(app.resolve("checksums"), Bootloader.computeDigest(app.resolve("lib/old.txt"), DigestAlgorithm.SHA_256) + "\tlib/old.txt\n"
                + Bootloader.computeDigest(app.resolve("norterex.jar"), DigestAlgorithm.SHA_256) + "\tnorterex.jar\n");
        System.setProperty("smartboot.classSource", app.resolve("norterex.jar").toString());
        // The release folder gets lib/app.txt, with norterex.jar and bin/norterex.sh put beside
        // lib through resolveSibling.
        final Path release = Files.createDirectories(temp.resolve("release/lib"));
        Files.writeString(release.resolve("app.txt"), "new version");
        Files.writeString(release.resolveSibling("norterex.jar"), "new jar");
        Files.writeString(Files.createDirectories(release.resolveSibling("bin")).resolve("norterex.sh"), "#!/bin/sh\n");
        // The script is made executable because findLauncher in check() accepts only an executable
        // script, and the installed copy is checked at the end of the test.
        release.resolveSibling("bin/norterex.sh").toFile().setExecutable(true);

        // Expected order: the notice, the download's start and finish, activation, the offer with
        // a ready restarter, the request from the overridden Restarter, and completion.
        assertEquals(List.of("notifyUpdateAvailable 26.3", "onStart 26.3", "onFinish 26.3", "activated", "offerRestart 26.3 ready", "requestRestart",
                "onComplete"), check("26.3", 2));
        assertEquals("new version", Files.readString(app.resolve("lib/app.txt")));
        assertFalse(Files.exists(app.resolve("lib/old.txt")));
        assertTrue(Files.isExecutable(app.resolve("bin/norterex.sh")));
        // the server's newest build is the running one (build 1 of src/main/resources/norterex/build)
        assertEquals(List.of("notifyResult LOCAL_BUILD_IDENTICAL", "onComplete"), check("26.2", 1));
    }

    @Test
    void anInstallationStartedFromItsOwnLibIsUpdatedAndTheRestartOffered() throws Exception {
        // the installation's lib/ holds the start's class path (the program's classes and libraries, these tests' too) with its
        // checksums; the new version has SWT under other names: the jars the program was started from are gone once it is installed
        final Path lib = Files.createDirectories(temp.resolve("app/lib"));
        final Path release = Files.createDirectories(temp.resolve("release/lib"));
        final StringBuilder checksums = new StringBuilder();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Class-path folders are named with ".jar" appended and packed with the JDK's jar
            // tool, while jar files are copied as they are.
            final Path jar = lib.resolve(Path.of(entry).getFileName() + (Files.isDirectory(Path.of(entry)) ? ".jar" : ""));
            if (Files.isDirectory(Path.of(entry))) {
                new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "jar").toString(), "--create", "--file", jar.toString(), "-C", entry, ".")
                        .inheritIO().start().waitFor();
            } else {
                Files.copy(Path.of(entry), jar);
            }
            // Each jar is also copied into the release with "swt" in its name replaced by
            // "swt-next", so installing removes the jar names the program started from.
            Files.copy(jar, release.resolve(jar.getFileName().toString().replace("swt", "swt-next")));
            // Every lib entry gets a checksums line of its digest, a tab and "lib/" plus its name.
            checksums.append(Bootloader.computeDigest(jar, DigestAlgorithm.SHA_256)).append("\tlib/").append(jar.getFileName()).append('\n');
        }
        Files.writeString(temp.resolve("app/checksums"), checksums);
        // the check as the installation makes it (main below)
        final Process check = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", lib.resolve("*").toString(),
                getClass().getName(), temp.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final String calls = new String(check.getInputStream().readAllBytes());
        // A List prints its elements joined by ", ", so this string shows that offerRestart came
        // directly after activated.
        assertTrue(calls.contains("activated, offerRestart 26.3"), calls);
    }

    /** The check against a server offering 26.3 build 2, for the folder given (its app/ and release/): prints the window's calls. */
    public static void main(String[] args) throws Exception {
        // main makes its own instance and sets temp from the argument, because no JUnit injection
        // happens here; System.exit stops the JVM even if threads are still running.
        final UpdateCheckerTest test = new UpdateCheckerTest();
        test.temp = Path.of(args[0]);
        System.out.println(test.check("26.3", 2));
        System.exit(0);
    }

    @Test
    void aPreferenceChangeThatNeedsARestartOffersItThroughTheRestarter() throws Exception {
        // an installation without a launcher
        System.setProperty("smartboot.classSource", Files.writeString(temp.resolve("norterex.jar"), "jar").toString());
        Display display = MainMenuBuilderTest.startMainWindow(temp, LocalActionsTest.repository(temp));
        try {
            // Raising the restart notice directly should open the dialog with the id
            // "preferencesChangesRestartRequired".
            MainMenuBuilderTest.app.getSession().getPreferencesContext().notifyRestartRequired();
            // with no launcher the notice's action exits
            Shell notice = LocalActionsTest.dialog(display, "preferencesChangesRestartRequired");
            // The Exit button's label carries the app version.
            assertTrue(LocalActionsTest.find(notice, Button.class, "Exit " + ProductInfo.getAppVersion()) != null);
            LocalActionsTest.find(notice, Button.class, "Close").notifyListeners(SWT.Selection, new Event());
            // waitFor pumps events until Close has disposed the notice; the finally block stops
            // the window even when a check fails.
            MainMenuBuilderTest.waitFor(display, notice::isDisposed);
        } finally {
            MainMenuBuilderTest.stopMainWindow(display);
        }
    }

    @Test
    void theCheckAtStartStaysOnWithoutALicenceThoughTheSettingTurnsItOff() throws Exception {
        // The source-directory property places the updates folder, and so the update log, under
        // temp.
        System.setProperty("smartboot.sourceDirectory", temp.resolve("updates").toString());
        UserConfigStore config = new UserConfigStore(temp.resolve("settings.properties"));
        SettingsGroup settings = new AppSettings(config).getUpdateSettings();
        // The setting turns the check off, and the URL points at local port 9 with no server
        // behind it, so the request fails.
        settings.setBoolean("enabled", false);
        settings.setString("url", "http://localhost:9/check");
        // Only the actions are created, without any window; the check at start must run anyway.
        new HelpActions(new AppContext(0, new SshAskPassUiRegistry(), new AppState(new AppSettings(config), new RepoMap(),
                new WindowGroups(List.of(), List.of()))), Cleanup.getErrorReporter()).createActions();
        // the check records its day before it asks the server; its failure is logged in the updates folder, the last file it writes
        Path updateLog = temp.resolve("updates").resolve(UpdateLog.FILE_NAME);
        // Polls every 50 ms for up to 30 seconds until LAST_CHECK is stored (a -1 result means not
        // yet) and the update log mentions "failed".
        for (long end = System.currentTimeMillis() + 30_000; settings.getInt(UpdateChecker.LAST_CHECK, -1) < 0
                || !Files.exists(updateLog) || !Files.readString(updateLog).contains("failed"); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "no check at start");
        }
    }

    // the calls the window's side of the check gets from a check against a server offering the build; the restart stops at its handler
    private List<String> check(String version, int build) throws Exception {
        calls.clear();
        // The server runs as a single-file source program under "java --source 17"; stderr is
        // merged into the stream that is read for the port.
        Process server = new ProcessBuilder("java", "--source", "17", Path.of("stubs/update-server/update-server").toAbsolutePath().toString(),
                version, String.valueOf(build), temp.resolve("release").toString()).redirectErrorStream(true).start();
        try {
            // The server's first line is "port=N"; reading it blocks until the server is
            // listening.
            String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().replace("port=", "");
            UserConfigStore config = new UserConfigStore(temp.resolve("settings.properties"));
            SettingsGroup settings = new AppSettings(config).getUpdateSettings();
            settings.setString("url", "http://localhost:" + port + "/check");
            // ProductInfo is initialised only if no earlier call in this JVM has done so.
            if (ProductInfo.getAppName() == null) {
                ProductInfo.init("NorteRex", ProductInfo2.getInstance().getFullVersionName(), "", "1", "support@vendor.example");
            }
            AppContext app = new AppContext(0, new SshAskPassUiRegistry(), new AppState(new AppSettings(config), new RepoMap(),
                    new WindowGroups(List.of(), List.of())));
            // One proxy stands for all four window-side interfaces, so every call lands in the
            // same ordered list.
            Object window = Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{UpdateNotifier.class, UpdateCallback.class, ProgressReporter.class, RestartOffer.class}, (proxy, method, args) -> {
                        String name = method.getName();
                        if (name.equals("offerRestart")) {
                            // args[0] is the version and args[1] the restart state handler: the
                            // call is recorded with " ready" when isReady() is true, then the
                            // handler is reset.
                            UpdateStateHandler restarter = (UpdateStateHandler) args[1];
                            calls.add(name + " " + args[0] + (restarter.isReady() ? " ready" : ""));
                            restarter.reset();
                        } else if (name.startsWith("notify") || name.startsWith("on") && !name.equals("onProgress") || name.startsWith("show")
                                || name.equals("activated")) {
                            Object first = args == null ? null : args[0] instanceof UpdateStartData start ? start.version()
                                    : args[0] instanceof UpdateFinishData finish ? finish.version() : args[0];
                            calls.add(name + (first != null ? " " + first : ""));
                        }
                        // Methods that return boolean get true, all others get null.
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    });
            // another folder than the one the updater process would find by itself
            Path updates = temp.resolve("updates");
            // The install root comes from Bootloader.getInstallRoot, while updates are staged in a
            // separate updates folder under temp.
            UpdateInstallation installation = new UpdateInstallation(Bootloader::getInstallRoot, updates,
                    () -> new Restarter(app, restartAction -> calls.add("requestRestart") && false, 0) {
                        @Override
                        protected Path findLauncher(Path root) {
                            // The launcher is bin/norterex.sh only when it exists and is
                            // executable, otherwise null.
                            return Files.isExecutable(root.resolve("bin/norterex.sh")) ? root.resolve("bin/norterex.sh") : null;
                        }
                    });
            new UpdateChecker(new DelegatingUpdateSink((UpdateNotifier) window, null), settings, ProductInfo2.getInstance(), updates, installation)
                    .checkNow((UpdateCallback) window, (ProgressReporter) window, (RestartOffer) window);
            // The result is a copy, because calls is cleared by the next check.
            return List.copyOf(calls);
        } finally {
            // The server process is stopped even when the check throws.
            server.destroy();
        }
    }
}
