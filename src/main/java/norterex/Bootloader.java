/*
 * Gathers the static helpers the bootloader uses to find the installation, configuration and
 * update directories, to read numbered "current" pointer files and build info, and to turn a
 * control file plus a repository directory into a BootConfig that names a loader class and its jar
 * files. Checksums over text lines and hex digests over files share one digest algorithm held in
 * static state. initDigest sets that algorithm; until it runs, the one-argument checksum and
 * digest methods use SHA-1. initDigest also fixes the "smartboot.classSource" property, so later
 * calls to findInstallRoot and getUpdatesDir resolve against the same class source.
 */
package norterex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper methods of the bootloader.
 */
public class Bootloader {

    // Set to true if bootloader debugging is to be enabled.
    private static final boolean DEBUG = Boolean.getBoolean("smartboot.debug");

    /**
     * Used when initDigest is never called; digest starts with this value.
     */
    private static final DigestAlgorithm DEFAULT_DIGEST = DigestAlgorithm.SHA_1;

    /**
     * Algorithm used by the one-argument computeChecksum and computeDigest overloads; only
     * initDigest writes it.
     */
    private static DigestAlgorithm digest = DEFAULT_DIGEST;
    /**
     * Becomes true on the first initDigest call; after that, initDigest only checks that the same
     * algorithm is requested again.
     */
    private static boolean digestInitialized = false;

    /**
     * The library directory relative to the installation directory.
     */
    private static final RelativePath LIB_DIR =
        Platform.isMac() ? RelativePath.of("/Contents/Resources/Java") : RelativePath.of("lib");

    /**
     * The jar whose "bootloader/build" resource readBuildInfo reads.
     */
    private static final RelativePath BOOTLOADER_JAR = LIB_DIR.resolve("bootloader.jar");

    /**
     * Control file entry that readConfiguration looks up to find the jar holding
     * "bootloader/config"; its parent directory is also the base for the jar paths listed in that
     * config.
     */
    private static final RelativePath BOOTLOADER_CONFIG_JAR = LIB_DIR.resolve("bootloader-config.jar");

    /**
     * Maps each OperatingSystem constant to the SWT toolkit name that getAdditionalJars
     * substitutes for "$G"; Solaris and FreeBSD share "gtk" with Linux.
     */
    private static final Map SWT_TOOLKITS;

    static {
        SWT_TOOLKITS = new HashMap();
        SWT_TOOLKITS.put(OperatingSystem.WINDOWS, "win32");
        SWT_TOOLKITS.put(OperatingSystem.MACOSX, "cocoa");
        SWT_TOOLKITS.put(OperatingSystem.LINUX, "gtk");
        SWT_TOOLKITS.put(OperatingSystem.SOLARIS, "gtk");
        SWT_TOOLKITS.put(OperatingSystem.FREEBSD, "gtk");
    }

    /**
     * Initializes the digest algorithm. See {@link #computeChecksum(List)} and {@link #computeDigest(Path)}.
     *
     * @param  defaultAlgorithm  the default algorithm
     * @throws IllegalStateException  if the digest algorithm has already been initialized
     */
    public static void initDigest(@NotNull DigestAlgorithm defaultAlgorithm) {
        // Reads the bundled boot properties first, so a "smartboot.digestAlgorithm" entry there
        // can override the given default.
        initDigest(loadBootProperties(), defaultAlgorithm);
    }

    /**
     * Initializes the digest algorithm. See {@link #computeChecksum(List)} and {@link #computeDigest(Path)}.
     *
     * @param  properties  boot properties
     * @param  defaultAlgorithm  the default algorithm
     * @throws IllegalStateException  if the digest algorithm has already been initialized to another algorithm
     */
    public static void initDigest(@NotNull Properties properties, @NotNull DigestAlgorithm defaultAlgorithm) {
        // Precedence is system property, then boot property, then the default's name; a
        // -Dsmartboot.digestAlgorithm given on the command line wins over the bundled file.
        final String algorithmId =
            System.getProperty(
                "smartboot.digestAlgorithm", properties.getProperty("smartboot.digestAlgorithm", defaultAlgorithm.getName()));

        // The name is resolved before the initialized check, so a repeated call is compared with
        // the stored algorithm by identity.
        final DigestAlgorithm digest = DigestAlgorithm.forName(algorithmId);
        // A second call with the same algorithm changes nothing; only a different one throws.
        if (digestInitialized) {
            if (Bootloader.digest != digest) {
                throw new IllegalStateException("Digest algorithm has already been initialized to '" + Bootloader.digest.getName() + "'.");
            }
        } else {
            Bootloader.digest = digest;
            digestInitialized = true;
        }

        // Make 'smartboot.classSource' available unless it is already set:
        if (System.getProperty("smartboot.classSource") == null) {
            // Stored as an absolute path, so getClassSourcePath returns the same location even if
            // the working directory changes later.
            System.setProperty("smartboot.classSource", FilePaths.getAbsolutePathString(getCodeSourcePath()));
        }
    }

    /**
     * Parses a classpath resource in the build properties format; any exception, including a parse
     * failure, is rethrown as a BootstrapException.
     */
    public static BuildInfo loadBuildInfoResource(String name) {
        try {
            return parseBuildInfo(Check.notNull(Bootloader.class.getResourceAsStream(name)));
        }
        catch (Exception e) {
            throw new BootstrapException(e);
        }
    }

    /**
     * Determines the configuration directory.
     *
     * @return  the configuration directory
     */
    @NotNull
    public static Path configDir(String preferredName, String fallbackName) {
        // Null here means no platform-specific location applied, which selects the dotted
        // home-directory fallback below.
        Path result = null;
        if (Platform.isWindows()) {
            // If APPDATA is unset, relative or not a directory, resolveUnderDirectory returns null
            // and the fallback applies.
            result = resolveUnderDirectory(FilePaths.toPathOrNull(System.getenv("APPDATA")), preferredName, fallbackName);
        }
        else if (Platform.isMac()) {
            result = FilePaths.resolvePath(Settings.USER_HOME, "Library/Preferences/" + preferredName);
        }
        else {
            String xdg = System.getenv("XDG_CONFIG_HOME");
            if (xdg != null) {
                // Use XDG_CONFIG_HOME only if it exists, is absolute and is a directory :
                Path path = FilePaths.toPathOrNull(xdg);
                // When XDG_CONFIG_HOME is set but unusable, the ~/.config branch is skipped and
                // the fallback is used instead.
                if (path != null && path.isAbsolute() && Files.isDirectory(path)) {
                    result = path.resolve(preferredName.toLowerCase());
                }
            }
            else {
                result = Paths.get(Settings.USER_HOME, ".config").resolve(preferredName.toLowerCase());
            }
        }

        // Example: preferredName "MyApp" yields "<home>/.myapp".
        if (result == null) {
            // Use fallback :
            result = FilePaths.resolvePath(Settings.USER_HOME, "." + preferredName.toLowerCase());
        }

        return result;
    }

    /**
     * Resolves the specified name under the specified directory. If the name and the fallback name
     * differ ignoring case, the name is resolved below the fallback name.
     *
     * @param directory     the directory
     * @param name          the name
     * @param fallbackName  the fallback name
     * @return  the resolved path or <code>null</code> if the specified directory does not exist
     */
    @Nullable
    public static Path resolveUnderDirectory(@Nullable Path directory, @NotNull String name, @NotNull String fallbackName) {
        // Example: name "App" with fallback "Vendor" gives "<dir>/Vendor/App", while name "App"
        // with fallback "app" gives "<dir>/App"; a slash is added only when fallbackName does not
        // already end with one.
        if (directory != null && directory.isAbsolute() && Files.isDirectory(directory)) {
            return directory.resolve(
                Objects.equals(name.toLowerCase(), fallbackName.toLowerCase())
                ? name : fallbackName + (Strings.endsWithSlash(fallbackName) ? "" : "/") + name);
        }
        return null;
    }

    /**
     * Data files sit directly in the updates directory chosen by getUpdatesDir.
     */
    public static Path dataFile(String preferredName, String fallbackName, String fileName) {
        return getUpdatesDir(preferredName, fallbackName).resolve(fileName);
    }

    /**
     * The repository root is "repo" under the updates directory; readConfiguration resolves
     * control file entries against such a root.
     */
    public static Path repoDir(String preferredName, String fallbackName) {
        return getUpdatesDir(preferredName, fallbackName).resolve("repo");
    }

    /**
     * Pointer file holding the current number as text; writeNumberFile writes it and
     * readCurrentNumber reads it.
     */
    public static Path currentLink(Path base) {
        return base.resolve("current");
    }

    /**
     * Backup of the pointer file; readCurrentNumber copies it over "current" when "current" is
     * missing or unreadable.
     */
    public static Path currentBackupLink(Path base) {
        return base.resolve("current.bak");
    }

    /**
     * @param base  the base directory
     * @return  the number read from "current" or "current.bak", if any
     * @throws IOException
     *         If the file cannot be read or does not contain a valid number
     */
    @Nullable
    public static Integer readCurrentNumber(Path base) throws IOException {
        Path current = currentLink(base);
        Path currentBackup = currentBackupLink(base);

        // Only a regular file counts; a missing "current", or a directory of that name, goes
        // straight to the backup path.
        if (Files.isRegularFile(current)) {
            try {
                // Try to read the number from "current" :
                return readNumberFile(current);
            }
            catch (IOException e) {
                // A read or parse failure is rethrown only when no backup exists; otherwise the
                // backup is tried.
                if (!Files.isRegularFile(currentBackup)) {
                    // No backup file, re-throw the exception :
                    throw e;
                }
            }
        }

        // Try to recover from "current.bak" :
        if (Files.isRegularFile(currentBackup)) {
            // If the backup is unreadable too, its IOException propagates and "current" is left
            // untouched.
            final int number = readNumberFile(currentBackup);
            // Recover "current" from "current.bak" :
            Files.deleteIfExists(current);
            CanonicalPaths.copyFile(currentBackup, current);
            return number;
        }

        // Neither current nor current.bak file exists :
        return null;
    }

    /**
     * Uses the algorithm chosen by initDigest, or SHA-1 if initDigest was never called.
     */
    public static ChecksumValue computeChecksum(List lines) throws IOException {
        return computeChecksum(lines, digest);
    }

    public static ChecksumValue computeChecksum(List lines, @NotNull DigestAlgorithm digestAlgorithm) throws IOException {
        return computeChecksum2(lines, digestAlgorithm);
    }

    /**
     * Always SHA-1, whatever initDigest chose.
     */
    public static ChecksumValue computeChecksum2(List lines) throws IOException {
        return computeChecksum2(lines, DigestAlgorithm.SHA_1);
    }

    /**
     * Feeds the UTF-8 bytes of each non-empty line into one digest with no separator, so ["ab",
     * "c"] and ["a", "", "bc"] give the same checksum; an empty list digests no bytes.
     */
    private static ChecksumValue computeChecksum2(List lines, @NotNull DigestAlgorithm digestAlgorithm) throws IOException {
        final MessageDigest md = createDigest(digestAlgorithm);

        for (Iterator it = lines.iterator(); it.hasNext(); ) {
            final String line = (String)it.next();
            if (line.isEmpty()) {
                continue;
            }
            md.update(line.getBytes(StandardCharsets.UTF_8));
        }

        final byte[] digestBytes = md.digest();
        // Clearing bit 7 and setting bit 6 keeps the first byte in 0x40..0x7F; for example 0xA3
        // becomes 0x23, then 0x63.
        digestBytes[0] &= 0x7F;
        digestBytes[0] |= 0x40;
        return ChecksumValue.fromBytes(digestBytes);
    }

    /**
     * Uses the algorithm chosen by initDigest, or SHA-1 by default.
     */
    public static String computeDigest(Path file) throws IOException {
        return computeDigest(file, digest);
    }

    public static String computeDigest(Path file, @NotNull DigestAlgorithm digestAlgorithm) throws IOException {
        // Checked before isRegularFile, which follows links, so a link is hashed by the text of
        // its target path rather than by the target's contents.
        if (Files.isSymbolicLink(file)) {
            // Compute the digest over the symbolic link target :
            final Path linkTarget = Files.readSymbolicLink(file);
            try (InputStream in = new ByteArrayInputStream(linkTarget.toString().getBytes(StandardCharsets.UTF_8))) {
                return computeDigest(in, digestAlgorithm);
            }
        }
        else if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                return computeDigest(in, digestAlgorithm);
            }
        }
        else {
            // Compute digest of an empty input stream :
            try (InputStream in = new ByteArrayInputStream(new byte[0])) {
                // A missing file or a directory is treated like empty content, which
                // computeDigest(InputStream) maps to all zeros.
                return computeDigest(in, digestAlgorithm);
            }
        }
    }

    public static String computeDigest(InputStream in, @NotNull DigestAlgorithm digestAlgorithm) throws IOException {
        MessageDigest messageDigest = createDigest(digestAlgorithm);

        // Reads in 64 KiB chunks; the loop ends on the first read that returns 0 or -1.
        final BufferedInputStream bis = new BufferedInputStream(in);
        int size = 0;
        final byte[] buf = new byte[65536];
        for (int n = bis.read(buf); n > 0; n = bis.read(buf)) {
            size += n;
            messageDigest.update(buf, 0, n);
        }

        // Zero bytes read gives a zero-filled array of the digest length instead of the
        // algorithm's digest of empty input, so empty content always yields a hex string of zeros,
        // such as 40 characters for SHA-1.
        final byte[] digestBytes = size > 0 ? messageDigest.digest() : new byte[messageDigest.getDigestLength()];
        return Strings.toHex(digestBytes, false, "");
    }

    /**
     * Writes the number and a line separator, which matches readNumberFile parsing only the first
     * line; Files.newBufferedWriter creates the file or truncates an existing one.
     */
    public static void writeNumberFile(Path file, int number) throws IOException {
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file))) {
            out.println(number);
        }
    }

    @NotNull
    public static Path getInstallRoot() {
        // On platforms other than macOS, the root found from the class source is used as it is.
        final Path installationRoot = findInstallRoot();
        if (!Platform.isMac()) {
            return installationRoot;
        }
        // Example: a root of "/Applications/App.app/Contents/Resources" ends with the lib
        // directory's parent, so two parent steps give "/Applications/App.app".
        if (FilePaths.getAbsolutePathString(installationRoot).endsWith(LIB_DIR.getParent().getPath().replace('/', File.separatorChar))) {
            // The normal case, installation root = "$DIR/[MyApp.app/]Contents/Resources"
            return installationRoot.getParent().getParent();
        }

        // Non-standard layout:
        LoggerFactory.getLogger("bootloader").warn("Strange installation root '" + installationRoot + "'");
        return installationRoot;
    }

    @NotNull
    public static Path findInstallRoot() {
        // The "smartboot.classSource" property, which initDigest sets, takes precedence over the
        // actual code source.
        final Path source = getClassSourcePath();
        // A regular file here is the jar holding this class; otherwise the classes run from an
        // output folder.
        if (Files.isRegularFile(source)) {
            // The class source is a file: the appRoot is its directory, or the parent of that directory
            // if it is the lib directory ("Java" on macOS).
            final Path parent = source.getParent();
            if (parent == null) {
                throw new InternalError("Can't determine parent file.");
            }
            // Example off macOS: "/opt/app/lib/bootloader.jar" gives "/opt/app", and a jar at
            // "/opt/app/bootloader.jar" also gives "/opt/app".
            if (Platform.isMac()) {
                if (!"Java".equalsIgnoreCase(FilePaths.getFileNameString(parent))) {
                    return parent;
                }
            }
            else {
                if (!"lib".equalsIgnoreCase(FilePaths.getFileNameString(parent))) {
                    return parent;
                }
            }
            final Path libParent = parent.getParent();
            if (libParent != null) {
                return libParent;
            }
            throw new InternalError("Can't determine appRoot; source=" + source);
        }

        // Running from the output directory of the IDE module:
        if (FilePaths.getAbsolutePathString(source).replace(File.separatorChar, '/').endsWith("production/q-bootloader")) {
            // Three parent steps from the IDE output folder reach the directory that must contain
            // "src".
            final Path deepgitDir = source.getParent();
            final Path projectDir = deepgitDir != null ? deepgitDir.getParent() : null;
            final Path appRoot = projectDir != null ? projectDir.getParent() : null;
            Check.isTrue(Files.isDirectory(appRoot.resolve("src")));
            return appRoot;
        }

        // Otherwise the appRoot is five levels above the class source:
        final Path java = source.getParent();
        final Path contents = java != null ? java.getParent() : null;
        final Path appdir = contents != null ? contents.getParent() : null;
        final Path qdeepgitDir = appdir != null ? appdir.getParent() : null;
        final Path appRoot = qdeepgitDir != null ? qdeepgitDir.getParent() : null;
        // A missing ancestor at any step leaves appRoot null and ends in the InternalError below.
        if (appRoot != null) {
            return appRoot;
        }

        throw new InternalError("Can't determine appRoot; source=" + source);
    }

    /**
     * Example: buildId 1234 gives "<baseDir>/control-1234".
     */
    public static Path controlFile(Path baseDir, int buildId) {
        return baseDir.resolve("control-" + buildId);
    }

    public static Path getUpdatesDir(String preferredName, String fallbackName) {
        Path updatesDirectory;
        // An explicit source directory takes precedence over every per-user location; a relative
        // value is resolved against the installation root, not the working directory.
        final String updateDir = System.getProperty("smartboot.sourceDirectory");
        if (updateDir != null) {
            updatesDirectory = Paths.get(updateDir);
            if (!updatesDirectory.isAbsolute()) {
                updatesDirectory = findInstallRoot().resolve(updateDir);
            }
        }
        else {
            Path userCacheDir = null;
            if (Platform.isMac()) {
                userCacheDir = FilePaths.resolvePath(Settings.USER_HOME, "Library/Application Support/" + preferredName);
            }
            else if (Platform.isLinux()) {
                final Path xdgCacheHome = Settings.getXdgCacheHome();
                if (xdgCacheHome.isAbsolute() && Files.isDirectory(xdgCacheHome)) {
                    userCacheDir = xdgCacheHome.resolve(preferredName.toLowerCase());
                }
            }
            // Windows, unrecognized systems, and Linux without a usable cache directory fall back
            // to the configuration directory.
            if (userCacheDir == null) {
                userCacheDir = configDir(preferredName, fallbackName);
            }
            // The result is the "updates" subdirectory of whichever base was chosen, so dataFile
            // and repoDir share it.
            updatesDirectory = userCacheDir.resolve("updates");
        }

        return updatesDirectory;
    }

    /**
     * Reads the client configuration from the control file.
     *
     * @param controlFile      the control file
     * @param repoRoot         the repository root directory
     * @param bootProperties   boot properties
     * @return  the configuration
     */
    public static BootConfig readConfiguration(Path controlFile,
        Path repoRoot, Properties bootProperties) throws IOException {

        ControlFile controlFileObject;
        // The stream is closed as soon as the ControlFile has been read.
        try (InputStream in = Files.newInputStream(controlFile)) {
            controlFileObject = ControlFile.read(in);
        }

        Logger logger = LoggerFactory.getLogger("bootloader");
        logger.debug("readConfigurationFromControlFile: controlFile=" + controlFile + ",repoRoot=" + repoRoot +
            ",bootProperties=" + bootProperties);

        // Throws a ControlFileException unless the control file maps bootloader-config.jar to a
        // repository file that exists under repoRoot.
        final Path configFile = resolveEntryFile(BOOTLOADER_CONFIG_JAR, controlFile, controlFileObject, repoRoot);
        logger.debug("configFile=" + configFile);

        URL configUrl;
        // findResource searches only this loader's own URL, so the resource must come from the
        // config jar; the NoResourceClassLoader parent provides no resources either.
        try (URLClassLoader configLoader = new URLClassLoader(new URL[]{ configFile.toUri().toURL() },
            new NoResourceClassLoader())) {
            configUrl = configLoader.findResource("bootloader/config");
        }

        if (configUrl == null) {
            throw new IOException("Could not find bootloader/config in " + configFile);
        }

        logger.debug("resource=" + configUrl);
        // The first line is the loader class name; each further line is a path relative to the lib
        // directory and must itself be a control file entry. An empty resource gives a null class
        // name and no jars.
        try (InputStream in = configUrl.openStream(); BufferedReader configReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String loaderClassName = configReader.readLine();
            List jarFiles = new ArrayList();

            for (String line = configReader.readLine(); line != null; line = configReader.readLine()) {
                jarFiles.add(resolveEntryFile(BOOTLOADER_CONFIG_JAR.getParent().resolve(line), controlFile, controlFileObject, repoRoot));
            }

            // Extra jars from "smartboot.additionalJars" come after the listed ones and go through
            // the same control file lookup.
            List additionalJars = getAdditionalJars(bootProperties);

            for (Iterator it = additionalJars.iterator(); it.hasNext(); ) {
                String line = (String)it.next();
                jarFiles.add(resolveEntryFile(BOOTLOADER_CONFIG_JAR.getParent().resolve(line), controlFile, controlFileObject, repoRoot));
            }

            return new BootConfig(loaderClassName, jarFiles, controlFileObject);
        }
    }

    /**
     * Reads the build information from the appRoot.
     *
     * @param appRoot  the appRoot to read the build information from
     * @return the build information
     */
    public static BuildInfo readBuildInfo(Path appRoot) throws IOException {
        // Both are closed in the finally block, and the loader is closed even if closing the
        // stream throws.
        InputStream in = null;
        URLClassLoader classLoader = null;

        try {
            final Path bootloaderJar = RelativePath.resolveIn(appRoot, BOOTLOADER_JAR);
            classLoader =
                new URLClassLoader(new URL[]{ bootloaderJar.toUri().toURL() }, ClassLoader.getSystemClassLoader());
            in = classLoader.getResourceAsStream("bootloader/build");

            // When not installed, the source-tree build files are tried in this order and the
            // first one that opens is used; a missing one is skipped through NoSuchFileException.
            if (!BootFlags.isInstalled()) {
                if (in == null) {
                    try {
                        in = Files.newInputStream(appRoot.resolve("src/main/resources/norterex/build"));
                    }
                    catch (NoSuchFileException e) {
                        // Try another location:
                    }
                }

                if (in == null) {
                    try {
                        in = Files.newInputStream(appRoot.resolve("src/main/resources/smartsynchronize/build"));
                    }
                    catch (NoSuchFileException e) {
                        // Try another location:
                    }
                }

                if (in == null) {
                    try {
                        in = Files.newInputStream(appRoot.resolve("src/app/resources/deepgit/build"));
                    }
                    catch (NoSuchFileException e) {
                        // Try another location:
                    }
                }

                if (in == null) {
                    try {
                        in = Files.newInputStream(appRoot.resolve("src/deepgit/resources/deepgit/build"));
                    }
                    catch (NoSuchFileException e) {
                        // Try another location:
                    }
                }

                if (in == null) {
                    try {
                        in = Files.newInputStream(appRoot.resolve("src/main/resources/smartsvn/build"));
                    }
                    catch (NoSuchFileException e) {
                        // Try another location
                    }
                }
            }

            // An installed run reaches this when the jar lacks the resource.
            if (in == null) {
                throw new IOException("Could not find build properties for '" + appRoot + "'.");
            }

            return parseBuildInfo(in);
        }
        catch (ParseException e) {
            // Only a ParseException from the date is mapped here; a missing or non-numeric
            // buildNumber throws NumberFormatException, which passes through unchanged.
            throw new IOException("Could not parse build-properties for '" + appRoot + "'.");
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            finally {
                if (classLoader != null) {
                    classLoader.close();
                }
            }
        }
    }

    /**
     * Prints out a debugging message.
     *
     * @param message  the message
     */
    public static void log(String message) {
        // DEBUG comes from Boolean.getBoolean, so only smartboot.debug set to "true", in any case,
        // turns output on.
        if (!DEBUG) {
            return;
        }
        System.out.println(message);
    }

    public static Properties loadBootProperties() {
        Properties props = new Properties();

        // A missing resource and a read error both leave an empty Properties, so callers fall back
        // to system properties and defaults.
        try (InputStream bootProperties = Bootloader.class.getResourceAsStream("/bootloader/properties")) {
            if (bootProperties != null) {
                props.load(bootProperties);
            }
        }
        catch (IOException e) {
            // Can't load the boot properties ... ignore it and use the defaults.
        }

        return props;
    }

    /**
     * @return <code>true</code> if checksums are available in the software directory of this
     *         installation
     */
    public static boolean hasChecksums() {
        if (BootFlags.CHECKSUMS_PRESENT) {
            return true;
        }

        final Path installRoot = getInstallRoot();

        final Path checksumsFile = checksumsFile(installRoot);

        if (Files.isRegularFile(checksumsFile)) {
            return true;
        }

        // On macOS, checksumsFile points into Contents/Resources; a file named "checksums"
        // directly under the root is accepted as well.
        if (Platform.isMac()) {
            // The checksums may also be stored directly in the installation root :
            return Files.isRegularFile(installRoot.resolve(FilePaths.getFileNameString(checksumsFile)));
        }

        return false;
    }

    /**
     * Example: on macOS this is "<root>/Contents/Resources/checksums", elsewhere
     * "<root>/checksums".
     */
    public static Path checksumsFile(@NotNull Path installRoot) {
        String checksums = "checksums";
        if (Platform.isMac()) {
            checksums = "Contents/Resources/" + checksums;
        }
        return installRoot.resolve(checksums);
    }

    /**
     * Both kinds of failure become an IOException that carries only the message, so callers of the
     * checksum and digest methods handle a single checked exception.
     */
    private static MessageDigest createDigest(@NotNull DigestAlgorithm digestAlgorithm) throws IOException {
        try {
            return MessageDigest.getInstance(digestAlgorithm.getName());
        }
        catch (NoSuchAlgorithmException | InternalError e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * A missing first line makes parseInt receive null and throw NumberFormatException, which,
     * like any non-numeric text, becomes an IOException that readCurrentNumber can recover from.
     */
    private static int readNumberFile(Path file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            return Integer.parseInt(reader.readLine());
        }
        catch (NumberFormatException e) {
            throw new IOException(e);
        }
    }

    /**
     * The stream is closed here through the resource variable, even when loading or parsing fails.
     */
    private static BuildInfo parseBuildInfo(InputStream in) throws IOException, ParseException {
        try (InputStream closeInput = in) {
            Properties properties = new Properties();
            properties.load(in);
            Integer buildNr = Integer.parseInt(properties.getProperty("buildNumber"));
            // A build number of zero or less is passed on as null, which BuildInfo stores as 0.
            if (buildNr <= 0) {
                buildNr = null;
            }
            Date buildDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(properties.getProperty("buildDate"));
            // Only the exact text "true" marks an experimental build; "TRUE" does not.
            boolean buildExperimental = "true".equals(properties.getProperty("buildExperimental"));
            String displayVersion = properties.getProperty("displayVersion");

            return new BuildInfo(buildNr, buildDate, buildExperimental, displayVersion);
        }
    }

    private static List getAdditionalJars(Properties bootProperties) {
        // A system property overrides the bundled boot property.
        String requestedAdditionalJars = System.getProperty("smartboot.additionalJars");
        List additionalJars = new ArrayList();
        if (requestedAdditionalJars == null) {
            requestedAdditionalJars = bootProperties.getProperty("smartboot.additionalJars");
        }

        if (requestedAdditionalJars != null) {
            log("smartboot.additionalJars: " + requestedAdditionalJars);

            // In each comma-separated pattern, "$P" is replaced by the platform id and "$G" by the
            // SWT toolkit; for example, "swt-$G-$P.jar" on Linux with os.arch "amd64" becomes
            // "swt-gtk-linux.x86_64.jar".
            for (Iterator it = Strings.split(requestedAdditionalJars, ",", false).iterator(); it.hasNext(); ) {
                String jarPattern = (String)it.next();
                OperatingSystem os = OperatingSystem.CURRENT;
                jarPattern = jarPattern.replace("$P", os.getPlatformId());
                jarPattern = jarPattern.replace("$G", (String)SWT_TOOLKITS.get(os));
                additionalJars.add(jarPattern);
            }
        }

        return additionalJars;
    }

    @NotNull
    static Path getClassSourcePath() {
        final String classSource = System.getProperty("smartboot.classSource");
        if (classSource != null) {
            return Paths.get(classSource);
        }

        return getCodeSourcePath();
    }

    private static Path getCodeSourcePath() {
        // Location of the jar or directory this class was loaded from.
        URL url = Bootloader.class.getProtectionDomain().getCodeSource().getLocation();
        try {
            // Only file: URLs map to a Path; any other protocol aborts with a BootstrapException.
            if (!Objects.equals(url.getProtocol(), "file")) {
                throw new BootstrapException();
            }
            return Paths.get(url.toURI());
        }
        catch (URISyntaxException | IllegalArgumentException e) {
            throw new BootstrapException(e);
        }
    }

    /**
     * Looks up entryPath in the control file, takes its repository name and returns that file
     * under repoRoot. Each failing step throws a ControlFileException whose user-facing message
     * shows only a file or repository name rather than full paths.
     */
    private static Path resolveEntryFile(RelativePath entryPath, Path controlFile, ControlFile controlFileObject,
            Path repoRoot) throws ControlFileException {
        final ControlEntry controlEntry = controlFileObject.getEntry(entryPath);
        if (controlEntry == null) {
            throw new ControlFileException("Control file '" + controlFile + "' does not contain entry '" + entryPath.getPath() +
                "'.", "Control file '" + FilePaths.getFileNameString(controlFile) + "' does not contain entry '" +
                entryPath.getPath() + "'.");
        }

        final String repositoryName = controlEntry.getRepositoryName();
        if (repositoryName == null) {
            throw new ControlFileException("Control file entry for '" + entryPath + "' does not have a repository name assigned.",
                "Control file entry for '" + entryPath + "' does not have a repository name assigned.");
        }

        final Path repoFile = repoRoot.resolve(repositoryName);

        // Only a regular file is accepted; a directory or a missing file fails.
        if (!Files.isRegularFile(repoFile)) {
            throw new ControlFileException("Repository at '" + repoRoot + "' does not contain file '" + repoFile + "'",
                "Repository does not contain file '" + repositoryName + "'");
        }

        return repoFile;
    }
}
