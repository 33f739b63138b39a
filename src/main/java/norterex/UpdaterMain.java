package norterex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;

/**
 * The updater process: installs a staged build over an installation with UpdateInstaller, apart from the running
 * program (the installer ends with the process's cleanup). The program starts it after the download as
 * {@code UpdaterMain <installation> <build> <updater dir> <app name> <app version> <contact email>}; each report of the
 * installer is a line on standard output ({@link #report}, read back by {@link #forward}); the exit code is 0 once the
 * new version is in place.
 */
public final class UpdaterMain {
    private UpdaterMain() {
    }

    public static void main(String[] args) {
        if (args.length != 6) {
            System.err.println("usage: UpdaterMain <installation> <build> <updater dir> <app name> <app version> <contact email>");
            System.exit(2);
        }
        final Path updaterDir = Path.of(args[2]);
        // the installer reads the staged build from the updates folder (Bootloader.getUpdatesDir): the one it is given
        System.setProperty("smartboot.sourceDirectory", updaterDir.toAbsolutePath().toString());
        ProductInfo.init(args[3], args[4], "", args[1], args[5]);
        final ExecutorService executor = Executors.newCachedThreadPool();
        try {
            Files.deleteIfExists(updaterDir.resolve(UpdateLog.SUCCESS_FILE));
            new UpdateInstaller(Path.of(args[0]), Integer.parseInt(args[1]), new InstallationLock(updaterDir.resolve("install.lock")),
                                updaterDir.resolve(UpdateLog.FILE_NAME), updaterDir, new LineReporter(), executor, true)
                    .run(Action3.NONE, CancelToken.NONE);
        }
        catch (Throwable e) {
            // the installer's own failures are reported by it; this is its last cleanup failing without a display
            System.err.println(e);
        }
        executor.shutdown();
        System.exit(Files.isRegularFile(updaterDir.resolve(UpdateLog.SUCCESS_FILE)) ? 0 : 1);
    }

    /** One report as a line: the reporter's method, message and details, tab-separated, with tabs, line breaks and backslashes escaped. */
    static void report(@NotNull String method, @NotNull String message, @NotNull String details) {
        System.out.println(method + "\t" + escape(message) + "\t" + escape(details));
        System.out.flush();
    }

    @NotNull
    static String escape(@NotNull String text) {
        return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    @NotNull
    static String unescape(@NotNull String text) {
        final StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                final char next = text.charAt(++i);
                result.append(next == 't' ? '\t' : next == 'n' ? '\n' : next);
            }
            else {
                result.append(c);
            }
        }
        return result.toString();
    }

    // the installer's reports, written for the program that started this process: each line names the reporter's method
    private static final class LineReporter implements ProgressReporter {
        @Override
        public void updateStarted() {
            report("updateStarted", "", "");
        }

        @Override
        public void buildingStarted() {
            report("buildingStarted", "", "");
        }

        @Override
        public void verifyingStarted() {
            report("verifyingStarted", "", "");
        }

        @Override
        public void activatingStarted() {
            report("activatingStarted", "", "");
        }

        @Override
        public void activated() {
            report("activated", "", "");
        }

        @Override
        public void cleanupStarted() {
            report("cleanupStarted", "", "");
        }

        @Override
        public void showError(@NotNull String message, @NotNull String details) {
            report("showError", message, details);
        }

        @Override
        public void showWarning(@NotNull String message, @NotNull String details) {
            report("showWarning", message, details);
        }

        // the program shows it; the installer tries again a second later
        @Override
        public void askRetry(@NotNull String message, @NotNull String details) {
            report("askRetry", message, details);
            Sleeper.sleep(1.0);
        }
    }

    /** Hands a line of the updater process to the program's reporter. */
    static void forward(@NotNull String line, @NotNull ProgressReporter reporter) {
        final String[] parts = line.split("\t", -1);
        if (parts.length != 3) {
            return;
        }
        final String message = unescape(parts[1]);
        final String details = unescape(parts[2]);
        switch (parts[0]) {
            case "updateStarted" -> reporter.updateStarted();
            case "buildingStarted" -> reporter.buildingStarted();
            case "verifyingStarted" -> reporter.verifyingStarted();
            case "activatingStarted" -> reporter.activatingStarted();
            case "activated" -> reporter.activated();
            case "cleanupStarted" -> reporter.cleanupStarted();
            case "showError" -> reporter.showError(message, details);
            case "showWarning" -> reporter.showWarning(message, details);
            case "askRetry" -> reporter.askRetry(message, details);
            default -> {
            }
        }
    }
}
