package norterex;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The updater's log: each event of an update (a failure, a damaged cache) is a dated entry of "update.log" in the
 * updater's directory. The About dialog's version link shows it.
 */
public final class UpdateLog {
    static final String FILE_NAME = "update.log";
    static final String SUCCESS_FILE = "success";
    private static final int SHOWN_LINES = 40;
    private static final Logger log = LoggerFactory.getLogger("norterex.updater");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Executor executor;

    public UpdateLog(@NotNull Executor executor) {
        this.executor = executor;
    }

    /** Adds an entry; the updater goes on if the log can't be written. Returns the log file, null if it couldn't be written. */
    @Nullable
    public static Path logEvent(@NotNull String message, @NotNull Path updaterDir, @Nullable Throwable failure) {
        final StringBuilder entry = new StringBuilder();
        entry.append(TIME.format(LocalDateTime.now())).append(' ').append(message).append('\n');
        if (failure != null) {
            final StringWriter trace = new StringWriter();
            failure.printStackTrace(new PrintWriter(trace));
            entry.append(trace);
        }
        try {
            Files.createDirectories(updaterDir);
            return Files.writeString(updaterDir.resolve(FILE_NAME), entry, StandardCharsets.UTF_8,
                                     StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException e) {
            log.warn("Cannot write the update log: " + e.getMessage());
            return null;
        }
    }

    /** Notes in the program's log the folder a new installation is built in: its owner, permissions and whether it can be written. */
    public static void logDirectory(@NotNull Path dir, @NotNull String appVersion) {
        try {
            final PosixFileAttributes attributes = Files.readAttributes(dir, PosixFileAttributes.class);
            log.info("Building " + appVersion + " in " + dir + ": owner " + attributes.owner().getName() + ", group " + attributes.group().getName()
                     + ", " + PosixFilePermissions.toString(attributes.permissions()) + ", writable " + Files.isWritable(dir));
        }
        catch (IOException | UnsupportedOperationException e) {
            log.info("Building " + appVersion + " in " + dir + ", writable " + Files.isWritable(dir));
        }
    }

    /** Marks the update as done: the file "success" in the updater's directory, and a log entry. */
    public static void markSuccess(@NotNull Path updaterDir) throws IOException {
        Files.writeString(updaterDir.resolve(SUCCESS_FILE), TIME.format(LocalDateTime.now()) + "\n", StandardCharsets.UTF_8);
        logEvent("update installed", updaterDir, null);
    }

    /** Gives the path (and, if recursive, everything below it) the owner and group, where they differ. */
    public static void setOwnership(@NotNull Path path, @NotNull UserPrincipal owner, @NotNull GroupPrincipal group, boolean recursive)
            throws IOException {
        final List<Path> paths;
        if (recursive && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (Stream<Path> walk = Files.walk(path)) {
                paths = walk.toList();
            }
        }
        else {
            paths = List.of(path);
        }
        for (Path each : paths) {
            final PosixFileAttributeView view = Files.getFileAttributeView(each, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
            final PosixFileAttributes attributes = view.readAttributes();
            if (!owner.equals(attributes.owner())) {
                view.setOwner(owner);
            }
            if (!group.equals(attributes.group())) {
                view.setGroup(group);
            }
        }
    }

    /** Reads the log of this installation's updater off the UI thread and shows it over the reporter's window. */
    @NotNull
    public Runnable createRunnable(@NotNull Product product, @NotNull ErrorReporter reporter) {
        return () -> executor.execute(() -> {
            final Path file = Bootloader.getUpdatesDir(ProductInfo.getAppName(), ProductInfo.getContactEmail()).resolve(FILE_NAME);
            final String title = "Update Log";
            final String message = product.getFullVersionName() + " (build " + product.getBuildNumber() + ")";
            final String text;
            try {
                text = Files.isRegularFile(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
            }
            catch (IOException e) {
                ErrorDialogs.showError("dgUpdateLog", title, "The update log can't be read.", e.getMessage(), false, reporter);
                return;
            }
            ErrorDialogs.showMessage("dgUpdateLog", title, message, text.isEmpty() ? "No update events have been logged." : tail(text),
                                     false, reporter);
        });
    }

    // the dialog shows the text as it is, so a long log is cut to its latest lines
    @NotNull
    private static String tail(@NotNull String text) {
        final String[] lines = text.split("\n");
        if (lines.length <= SHOWN_LINES) {
            return text;
        }
        return "...\n" + String.join("\n", Arrays.copyOfRange(lines, lines.length - SHOWN_LINES, lines.length));
    }
}
