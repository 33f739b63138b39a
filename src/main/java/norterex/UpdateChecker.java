package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * The check for new versions: asks the update server (the setting "updateCheck.url") for the newest build of the
 * program's update channel, reports the answer to its sink and downloads a newer build's package into the updates
 * directory ("download"), where it is staged for the installer. It runs on the caller's (background) thread.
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

    UpdateChecker(@NotNull UpdateSink updateSink, @NotNull SettingsGroup settings, @NotNull Product product, @NotNull Path updatesDir) {
        this.updateSink = updateSink;
        this.settings = settings;
        this.product = product;
        this.updatesDir = updatesDir;
    }

    /** Help > Check for New Version: reports every answer; the callback follows the download of a newer version. */
    void checkNow(@NotNull UpdateCallback callback) {
        check(updateSink, callback);
    }

    /** The check when a window opens: at most once a day while enabled; only news is reported, the download goes on unseen. */
    void checkWhenDue() {
        final Date now = new Date();
        if (!updateSink.isEnabled() || !updateSink.isDue(LAST_CHECK, now) || settings.getString("url") == null) {
            return;
        }
        updateSink.recordValue(LAST_CHECK, day(now));
        check(new ForwardingUpdateListener(this, updateSink), new NullUpdateCallback(this));
    }

    static int day(@NotNull Date date) {
        return (int) TimeUnit.MILLISECONDS.toDays(date.getTime());
    }

    private void check(@NotNull UpdateSink sink, @NotNull UpdateCallback callback) {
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
            download(checkUri.resolve(answer.getProperty("download", "package")), answer, version, callback);
        }
        catch (IOException | RuntimeException e) {
            log.warn("Checking for a new version failed: " + e.getMessage());
            UpdateLog.logEvent("check for new version failed: " + e.getMessage(), updatesDir, null);
            callback.onError(TITLE, e instanceof IOException io ? io : new IOException(e.getMessage(), e));
        }
        finally {
            callback.onComplete();
        }
    }

    private void download(@NotNull URI uri, @NotNull Properties answer, @NotNull String version, @NotNull UpdateCallback callback)
            throws IOException {
        final Path dir = updatesDir.resolve("download");
        Files.createDirectories(dir);
        final Path file = dir.resolve(Path.of(answer.getProperty("name", "norterex-" + version + ".zip")).getFileName().toString());
        final Path part = dir.resolve(file.getFileName() + ".part");
        final long size = parseInt(answer.getProperty("size"));
        callback.onStart(new UpdateStartData(version, size));
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            throw new IOException(e.getMessage(), e);
        }
        long done = 0;
        try (InputStream in = open(uri); OutputStream out = Files.newOutputStream(part)) {
            final byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, read);
                digest.update(buffer, 0, read);
                done += read;
                callback.onProgress(new UpdateProgressData(done, size));
            }
        }
        final String expected = answer.getProperty("sha256");
        if (expected != null && !expected.equalsIgnoreCase(HexFormat.of().formatHex(digest.digest()))) {
            Files.delete(part);
            throw new IOException("The downloaded package of version " + version + " is damaged.");
        }
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
        UpdateLog.logEvent("downloaded version " + version + " to " + file, updatesDir, null);
        callback.onFinish(new UpdateFinishData(version, file));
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
