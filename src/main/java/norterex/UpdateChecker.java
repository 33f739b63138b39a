package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The check for new versions: asks the update server (the setting "updateCheck.url") for the newest build of the
 * program's update channel, reports the answer to its sink and downloads a newer build into the updates directory,
 * where it is staged for the installer (UpdateInstaller): its control file and the files it names. It runs on the
 * caller's (background) thread.
 */
final class UpdateChecker {
    static final String LAST_CHECK = "lastCheckDay";
    private static final String TITLE = "Check for New Version";
    private static final Logger log = LoggerFactory.getLogger("norterex.updater");

    /** Where every result goes (Help > Check for New Version). */
    @NotNull
    final UpdateSink updateSink;
    @NotNull
    private final SettingsGroup settings;
    @NotNull
    private final Product product;
    @NotNull
    private final Path updatesDir;
    @NotNull
    private final UpdateInstallation installation;

    UpdateChecker(@NotNull UpdateSink updateSink, @NotNull SettingsGroup settings, @NotNull Product product, @NotNull Path updatesDir,
                  @NotNull UpdateInstallation installation) {
        this.updateSink = updateSink;
        this.settings = settings;
        this.product = product;
        this.updatesDir = updatesDir;
        this.installation = installation;
    }

    /**
     * Help > Check for New Version: reports every answer; the callback follows the download of a newer version, which is
     * then installed (its reports go to the reporter) and the restart offered.
     */
    void checkNow(@NotNull UpdateCallback callback, @NotNull ProgressReporter reporter, @NotNull RestartOffer offer) {
        check(updateSink, callback, reporter, offer);
    }

    /** The check when a window opens: at most once a day while enabled; only news is reported, the download goes on unseen. */
    void checkWhenDue() {
        final Date now = new Date();
        if (!updateSink.isEnabled() || !updateSink.isDue(LAST_CHECK, now) || settings.getString("url") == null) {
            return;
        }
        updateSink.recordValue(LAST_CHECK, day(now));
        check(new ForwardingUpdateListener(this, updateSink), new NullUpdateCallback(this), null, null);
    }

    static int day(@NotNull Date date) {
        return (int) TimeUnit.MILLISECONDS.toDays(date.getTime());
    }

    // without a reporter (the check at window open) a newer build is only staged; Help > Check for New Version installs it
    private void check(@NotNull UpdateSink sink, @NotNull UpdateCallback callback, @Nullable ProgressReporter reporter, @Nullable RestartOffer offer) {
        final Date now = new Date();
        try {
            final String url = settings.getString("url");
            if (url == null) {
                throw new IOException("No update server is set (the setting updateCheck.url).");
            }
            final String group = product.getUpdateChannelName();
            final int channel = getChannel().ordinal();
            final URI checkUri = URI.create(url + (url.contains("?") ? "&" : "?") + "channel=" + URLEncoder.encode(group, StandardCharsets.UTF_8)
                                            + "&build=" + product.getBuildNumber());
            final Properties answer = new Properties();
            try (InputStream in = open(checkUri)) {
                answer.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            final String version = answer.getProperty("version");
            final int build = parseInt(answer.getProperty("build"));
            if (version == null || build < 0) {
                throw new IOException("The update server's answer can't be read.");
            }
            sink.recordValue(LAST_CHECK, day(now));
            final String checkTime = DateFormat.getDateTimeInstance().format(now);
            if (build <= product.getBuildNumber()) {
                sink.notifyResult(build == product.getBuildNumber() ? UpdateCheckResult.LOCAL_BUILD_IDENTICAL
                                          : UpdateCheckResult.LOCAL_BUILD_MORE_RECENT, product.getFullVersionName(), checkTime);
                return;
            }
            // an expired build is not updated in place: the new version has to be had from the download page
            if (product.isExpired()) {
                sink.notifyVersionUpgradeRequired(version, group, channel);
                return;
            }
            sink.notifyUpdateAvailable(version, group, channel, false);
            download(checkUri.resolve(answer.getProperty("download", "control")), answer, version, build, callback);
            if (reporter != null && offer != null) {
                installation.install(version, build, reporter, offer);
            }
        }
        catch (IOException | RuntimeException | InternalError e) {
            log.warn("Checking for a new version failed: " + e.getMessage());
            UpdateLog.logEvent("check for new version failed: " + e.getMessage(), updatesDir, null);
            callback.onError(TITLE, e instanceof IOException io ? io : new IOException(e.getMessage(), e));
        }
        finally {
            callback.onComplete();
        }
    }

    // stages the build: its control file as control-<build> in this installation's update folder, each file it names in
    // the shared "repo" folder under its repository name (checked against its digest; one already there is kept)
    private void download(@NotNull URI uri, @NotNull Properties answer, @NotNull String version, int build, @NotNull UpdateCallback callback)
            throws IOException {
        final byte[] control;
        try (InputStream in = open(uri)) {
            control = in.readAllBytes();
        }
        final String expected = answer.getProperty("sha256");
        if (expected != null && !expected.equalsIgnoreCase(HexFormat.of().formatHex(sha256(control)))) {
            throw new IOException("The control file of version " + version + " is damaged.");
        }
        final ControlFile controlFile = ControlFile.read(new ByteArrayInputStream(control));
        final List<ControlEntry> files = controlFile.getEntries().stream().filter(entry -> entry.getRepositoryName() != null).toList();
        final long size = files.stream().mapToLong(ControlEntry::getSize).sum();
        callback.onStart(new UpdateStartData(version, size));
        final Path repoDir = updatesDir.resolve("repo");
        Files.createDirectories(repoDir);
        long done = 0;
        for (ControlEntry entry : files) {
            final Path file = repoDir.resolve(entry.getRepositoryName());
            if (!Files.isRegularFile(file) || !Bootloader.computeDigest(file, controlFile.getDigestAlgorithm()).equals(entry.getName())) {
                final Path part = repoDir.resolve(entry.getRepositoryName() + ".part");
                final URI source = entry.getUrl() != null ? URI.create(entry.getUrl().toString()) : uri.resolve("repo/" + entry.getRepositoryName());
                try (InputStream in = open(source)) {
                    Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
                }
                if (!Bootloader.computeDigest(part, controlFile.getDigestAlgorithm()).equals(entry.getName())) {
                    Files.delete(part);
                    throw new IOException("The download of " + entry.getEntry() + " of version " + version + " is damaged.");
                }
                Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
            }
            done += entry.getSize();
            callback.onProgress(new UpdateProgressData(done, size));
        }
        final Path controlPath = Bootloader.controlFile(updatesDir.resolve(UpdateSession.getSessionId()), build);
        Files.createDirectories(controlPath.getParent());
        Files.write(controlPath, control);
        UpdateLog.logEvent("downloaded version " + version + " (build " + build + "), staged as " + controlPath, updatesDir, null);
        callback.onFinish(new UpdateFinishData(version, controlPath));
    }

    @NotNull
    private static byte[] sha256(@NotNull byte[] bytes) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @NotNull
    private static InputStream open(@NotNull URI uri) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        final int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("The update server answered " + status + " for " + uri + ".");
        }
        return connection.getInputStream();
    }

    @NotNull
    private UpdateChannelType getChannel() {
        final String channel = settings.getString("channel");
        try {
            return channel != null ? UpdateChannelType.valueOf(channel) : UpdateChannelType.DEFAULT;
        }
        catch (IllegalArgumentException e) {
            return UpdateChannelType.DEFAULT;
        }
    }

    private static int parseInt(String value) {
        try {
            return value != null ? Integer.parseInt(value.trim()) : -1;
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }
}
