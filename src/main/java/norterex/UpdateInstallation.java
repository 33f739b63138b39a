package norterex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Installs a staged build over this installation: UpdateInstaller runs in the updater process (UpdaterMain), whose
 * reports go to the window's reporter; once the new version is in place the restart is offered. Only an installation
 * that lists its files' checksums (the file "checksums" in its root) is updated in place.
 */
final class UpdateInstallation {
    private static final Logger log = LoggerFactory.getLogger("norterex.updater");

    @NotNull
    private final Supplier<Path> appRoot;
    @NotNull
    private final Path updatesDir;
    @Nullable
    private final Supplier<? extends UpdateStateHandler> restarter;

    UpdateInstallation(@NotNull Supplier<Path> appRoot, @NotNull Path updatesDir,
                       @Nullable Supplier<? extends UpdateStateHandler> restarter) {
        this.appRoot = appRoot;
        this.updatesDir = updatesDir;
        this.restarter = restarter;
    }

    /** Runs on the caller's (background) thread until the updater process has ended. */
    void install(@NotNull String version, int build, @NotNull ProgressReporter reporter, @NotNull RestartOffer offer) {
        final Path appRoot;
        try {
            appRoot = this.appRoot.get();
        }
        catch (InternalError e) {
            // Bootloader finds no installation around the program's classes
            reporter.showWarning(ProductInfo.getAppName() + " " + version + " has been downloaded, but it is not installed.",
                                 "The installation folder can't be determined: " + e.getMessage());
            return;
        }
        final Path checksums = Bootloader.checksumsFile(appRoot);
        if (!Files.isRegularFile(checksums)) {
            reporter.showWarning(ProductInfo.getAppName() + " " + version + " has been downloaded, but it is not installed.",
                                 "This installation (" + appRoot + ") has no list of its files' checksums (" + checksums.getFileName()
                                 + "), so it is not updated in place. The new version is staged in " + updatesDir + ".");
            return;
        }
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                                                              "-cp", getClassPath(appRoot)));
        // the updater finds the same updates directory and installation as this program (its classes may be copies)
        for (String property : List.of("smartboot.sourceDirectory")) {
            if (System.getProperty(property) != null) {
                command.add("-D" + property + "=" + System.getProperty(property));
            }
        }
        command.add("-Dsmartboot.classSource=" + Bootloader.getClassSourcePath());
        command.addAll(List.of(UpdaterMain.class.getName(), appRoot.toString(), String.valueOf(build), updatesDir.toString(),
                               ProductInfo.getAppName(), ProductInfo.getAppVersion(), ProductInfo.getContactEmail()));
        final int exitCode;
        try {
            final Process process = new ProcessBuilder(command).start();
            final Thread errors = new Thread(new StreamPumper("updater", process.getErrorStream()), "updater-errors");
            errors.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    UpdaterMain.forward(line, reporter);
                }
            }
            exitCode = process.waitFor();
        }
        catch (IOException e) {
            log.error("The updater could not be started", e);
            reporter.showError("The updater could not be started.", String.valueOf(e.getMessage()));
            return;
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        if (exitCode != 0) {
            log.warn("The updater ended with " + exitCode);
            return;
        }
        offer.offerRestart(version, restarter != null ? restarter.get() : null);
    }

    // the program's classes and SWT (the installer's last cleanup) wherever they were loaded from, then the start's class path;
    // a jar of the installation as a copy in the updates folder, as the install replaces the installation's files
    @NotNull
    private String getClassPath(@NotNull Path appRoot) {
        final Set<String> entries = new LinkedHashSet<>();
        for (Class<?> type : List.of(UpdaterMain.class, Display.class)) {
            try {
                entries.add(Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
            }
            catch (URISyntaxException | RuntimeException e) {
                log.warn("No class path entry for " + type.getName() + ": " + e.getMessage());
            }
        }
        entries.add(System.getProperty("java.class.path"));
        final List<String> classPath = new ArrayList<>();
        for (String entry : String.join(File.pathSeparator, entries).split(File.pathSeparator)) {
            final Path path = Path.of(entry).toAbsolutePath();
            try {
                classPath.add(path.startsWith(appRoot) && Files.isRegularFile(path) ? Files.copy(path, Files.createDirectories(updatesDir.resolve("updater"))
                        .resolve(path.getFileName()), StandardCopyOption.REPLACE_EXISTING).toString() : entry);
            }
            catch (IOException e) {
                log.warn("No copy of " + entry + ": " + e.getMessage());
                classPath.add(entry);
            }
        }
        return String.join(File.pathSeparator, classPath);
    }
}
