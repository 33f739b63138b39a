/*
 * Locates the install root, the per-user config and update directories and the numbered control
 * files of an update repository, then resolves the main class and jar list named by
 * bootloader-config.jar into real files in that repository. File and line digests use one
 * algorithm, fixed by the first initDigest call from a system property, the boot properties or a
 * fallback; a later call asking for a different one fails. initDigest also stores the code source
 * directory in smartboot.classSource, which classSourcePath prefers, so findAppRoot and
 * getInstallRoot follow that property once it is set. readConfiguration needs the control file to
 * list bootloader-config.jar and every jar it names, each backed by a regular file under the
 * repository root.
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

public class BootloaderUtils {
    /**
     * On macOS the jars live under the bundle's /Contents/Resources/Java, elsewhere under lib;
     * getInstallRoot tests the found root against this path's parent.
     */
    private static final RelativePath libDir = Platform.isMac() ? RelativePath.of("/Contents/Resources/Java") : RelativePath.of("lib");

    private static final RelativePath bootloaderJar = libDir.resolve("bootloader.jar");

    private static final RelativePath bootloaderConfigJar = libDir.resolve("bootloader-config.jar");

    /**
     * Maps each OperatingSystem to the SWT windowing id put in place of $G in additional jar names;
     * Linux, Solaris and FreeBSD share gtk.
     */
    private static final Map swtPlatforms = new HashMap();

    /**
     * Read once at class load, so -Dsmartboot.debug=true must be given at startup to turn on
     * debugLog.
     */
    private static final boolean debug = Boolean.getBoolean("smartboot.debug");

    private static final DigestAlgorithm DEFAULT_DIGEST = DigestAlgorithm.SHA_1;

    /**
     * Used by the checksum and file digest overloads that take no algorithm; stays SHA-1 until
     * initDigest runs.
     */
    private static DigestAlgorithm digestAlgorithm = DEFAULT_DIGEST;

    /**
     * Once true, initDigest accepts only the algorithm already chosen.
     */
    private static boolean digestInitialized;

    public static void initDigest(@NotNull DigestAlgorithm algorithm) {
        initDigest(loadBootProperties(), algorithm);
    }

    public static void initDigest(@NotNull Properties properties, @NotNull DigestAlgorithm fallback) {
        // Precedence is the smartboot.digestAlgorithm system property, then the same key in the
        // given properties, then the fallback's name.
        DigestAlgorithm algorithm = DigestAlgorithm.forName(System.getProperty("smartboot.digestAlgorithm", properties
                .getProperty("smartboot.digestAlgorithm", fallback.getName())));
        // Repeating the call is allowed if it resolves to the same algorithm; first SHA-1 and
        // later a different one throws IllegalStateException.
        if (digestInitialized) {
            if (digestAlgorithm != algorithm)
                throw new IllegalStateException("Digest algorithm has already been initialized to '" + digestAlgorithm
                        .getName() + "'.");
        } else {
            digestAlgorithm = algorithm;
            digestInitialized = true;
        }
        // A class source set on the command line or by an earlier call is kept; otherwise
        // codeSourceDir is recorded, which throws BootstrapException unless this class was loaded
        // from a file URL.
        if (System.getProperty("smartboot.classSource") != null)
            return;
        System.setProperty("smartboot.classSource", FilePaths.getAbsolutePathString(codeSourceDir()));
    }

    public static BuildInfo loadBuildInfo(String resourceName) {
        try {
            // A missing resource or bad content ends up as a BootstrapException wrapping the
            // cause.
            return parseBuildInfo(Check.notNull(BootloaderUtils.class
                    .getResourceAsStream(resourceName)));
        } catch (Exception e) {
            throw new BootstrapException(e);
        }
    }

    @NotNull
    public static Path userConfigDir(String applicationName, String vendor) {
        String userHome;
        Path configDir = null;
        // Windows uses APPDATA plus vendor and application; if APPDATA is unset, relative or not a
        // directory, the result falls back to the dot directory below.
        if (Platform.isWindows()) {
            configDir = resolveConfigDir(FilePaths.toPathOrNull(System.getenv("APPDATA")), applicationName, vendor);
        } else if (Platform.isMac()) {
            userHome = UserDirs.userHome;
            configDir = FilePaths.resolvePath(userHome, "Library/Preferences/" + applicationName);
        } else {
            // When XDG_CONFIG_HOME is set but not an existing absolute directory, this does not
            // try ~/.config and the dot directory is used instead.
            userHome = System.getenv("XDG_CONFIG_HOME");
            if (userHome != null) {
                Path dir = FilePaths.toPathOrNull(userHome);
                if (dir != null && dir.isAbsolute() && Files.isDirectory(dir))
                    configDir = dir.resolve(applicationName.toLowerCase());
            } else {
                configDir = Paths.get(UserDirs.userHome, new String[] { ".config" }).resolve(applicationName
                        .toLowerCase());
            }
        }
        // Last resort, e.g. application "Tool" gives ~/.tool.
        if (configDir == null)
            configDir = FilePaths.resolvePath(UserDirs.userHome, "." + applicationName.toLowerCase());
        return configDir;
    }

    @Nullable
    public static Path resolveConfigDir(@Nullable Path appData, @NotNull String applicationName, @NotNull String vendor) {
        // Returns null for any unusable base so userConfigDir can fall back.
        if (appData == null || !appData.isAbsolute() || !Files.isDirectory(appData))
            return null;
        // Compared case-insensitively: app "Tool" with vendor "tool" gives Tool, vendor "Vendor"
        // gives Vendor/Tool, empty vendor gives Tool.
        String name = Objects.equals(applicationName
                .toLowerCase(), vendor
                .toLowerCase()) ? applicationName : (vendor + (Strings.isEmpty(vendor) ? "" : "/") + applicationName);
        return appData.resolve(name);
    }

    public static Path resolveUpdateEntry(String applicationName, String vendor, String entryName) {
        return updatesDirectory(applicationName, vendor).resolve(entryName);
    }

    public static Path repoDir(String applicationName, String vendor) {
        return updatesDirectory(applicationName, vendor).resolve("repo");
    }

    public static Path currentDir(Path controlDir) {
        return controlDir.resolve("current");
    }

    public static Path currentBackupDir(Path controlDir) {
        return controlDir.resolve("current.bak");
    }

    @Nullable
    public static Integer readCurrentNumber(Path repoRoot) throws IOException {
        // Reads the integer in "current"; if that fails and "current.bak" exists, the backup's
        // number is used and the backup replaces "current". Returns null when neither file exists,
        // and rethrows when "current" is unreadable with no backup.
        Path current = currentDir(repoRoot);
        Path currentBak = currentBackupDir(repoRoot);
        if (Files.isRegularFile(current))
            try {
                // A readable current file returns here and leaves any backup untouched.
                return readVersionFile(current);
            } catch (IOException e) {
                if (!Files.isRegularFile(currentBak))
                    throw e;
            }
        // restore the current number from the backup file
        if (Files.isRegularFile(currentBak)) {
            int result = readVersionFile(currentBak);
            // The unreadable or missing current file is removed so the backup can be renamed onto
            // its name; after this no backup remains.
            Files.deleteIfExists(current);
            FilePaths.moveFile(currentBak, current);
            return result;
        }
        return null;
    }

    static {
        swtPlatforms.put(OperatingSystem.WINDOWS, "win32");
        swtPlatforms.put(OperatingSystem.MACOSX, "cocoa");
        swtPlatforms.put(OperatingSystem.LINUX, "gtk");
        swtPlatforms.put(OperatingSystem.SOLARIS, "gtk");
        swtPlatforms.put(OperatingSystem.FREEBSD, "gtk");
    }

    public static boolean checksumMatches(@NotNull List lines, @NotNull ChecksumValue expected) throws IOException {
        ChecksumValue actual = computeChecksum(lines);
        // Uses the same algorithm as computeChecksum without an explicit one, so it depends on
        // initDigest having run first.
        return actual.equals(expected);
    }

    public static boolean fileDigestMatches(@NotNull Path path, @NotNull String expected) throws IOException {
        String actual = fileDigest(path);
        return Objects.equals(actual, expected);
    }

    public static ChecksumValue computeChecksum(List lines) throws IOException {
        return computeChecksum(lines, digestAlgorithm);
    }

    public static ChecksumValue computeChecksum(List lines, @NotNull DigestAlgorithm algorithm) throws IOException {
        return hashLines(lines, algorithm);
    }

    public static ChecksumValue computeChecksumSha1(List lines) throws IOException {
        return hashLines(lines, DigestAlgorithm.SHA_1);
    }

    /**
     * Line bytes are fed without separators and empty lines are skipped, so ["ab", "c"] and ["a",
     * "bc", ""] give the same checksum.
     */
    private static ChecksumValue hashLines(List lines, @NotNull DigestAlgorithm algorithm) throws IOException {
        MessageDigest md = newDigest(algorithm);
        Iterator iterator = lines.iterator();
        while (iterator.hasNext()) {
            String string = (String)iterator.next();
            if (!string.isEmpty())
                md.update(string.getBytes(StandardCharsets.UTF_8));
        }
        byte[] digest = md.digest();
        // clear the highest bit and set the next one
        digest[0] = (byte)(digest[0] & Byte.MAX_VALUE);
        digest[0] = (byte)(digest[0] | 0x40);
        return ChecksumValue.fromBytes(digest);
    }

    public static String fileDigest(Path path) throws IOException {
        return fileDigest(path, digestAlgorithm);
    }

    public static String fileDigest(Path path, @NotNull DigestAlgorithm algorithm) throws IOException {
        // A symbolic link is hashed by the text of its target path, not by the target's contents.
        if (Files.isSymbolicLink(path)) {
            Path link = Files.readSymbolicLink(path);
            return streamDigest(new ByteArrayInputStream(link.toString().getBytes(StandardCharsets.UTF_8)), algorithm);
        }
        if (Files.isRegularFile(path))
            try (InputStream s = Files.newInputStream(path, new java.nio.file.OpenOption[0])) {
                return streamDigest(s, algorithm);
            }
        // Directories and missing paths hash like empty input, so they match an empty regular
        // file.
        return streamDigest(new ByteArrayInputStream(new byte[0]), algorithm);
    }

    /**
     * Reads in 64 KiB chunks until read returns zero or -1 and returns the digest as a hex string.
     */
    public static String streamDigest(InputStream in, @NotNull DigestAlgorithm algorithm) throws IOException {
        MessageDigest md = newDigest(algorithm);
        BufferedInputStream s = new BufferedInputStream(in);
        byte[] buffer = new byte[65536];
        int length = 0;
        for (int n = s.read(buffer); n > 0; n = s.read(buffer)) {
            length += n;
            md.update(buffer, 0, n);
        }
        // empty input yields an all-zero digest
        byte[] digest = (length > 0) ? md.digest() : new byte[md.getDigestLength()];
        return Strings.toHex(digest, false, "");
    }

    public static void writeVersion(Path controlDir, int number) throws IOException {
        // The path given is the file itself; the default open options create or truncate it, and
        // readVersionFile reads the number back from the first line.
        try (PrintWriter stream = new PrintWriter(Files.newBufferedWriter(controlDir, new java.nio.file.OpenOption[0]))) {
            stream.println(number);
        }
    }

    @NotNull
    public static Path getInstallRoot() {
        // On macOS the app root is normally bundle/Contents/Resources, which ends with libDir's
        // parent, so two parents up gives the bundle directory, e.g. /Applications/Tool.app.
        Path sourcePath = findAppRoot();
        if (!Platform.isMac()) {
            return sourcePath;
        }
        if (FilePaths.getAbsolutePathString(sourcePath).endsWith(libDir.getParent().getPath())) {
            return sourcePath.getParent().getParent();
        }
        LoggerFactory.getLogger("bootloader").warn("Strange installation root '" + sourcePath + "'");
        return sourcePath;
    }

    @NotNull
    public static Path findAppRoot() {
        // A jar's parent directory is the root unless it is named lib (Java on macOS), in which
        // case one level higher is, e.g. /opt/tool/lib/bootloader.jar gives /opt/tool.
        Path source = classSourcePath();
        Path appRoot;
        if (Files.isRegularFile(source)) {
            Path parent = source.getParent();
            if (parent == null)
                throw new InternalError("Can't determine parent file.");
            if (Platform.isMac()) {
                if (!"Java".equalsIgnoreCase(FilePaths.getFileNameString(parent))) {
                    return parent;
                }
            } else if (!"lib".equalsIgnoreCase(FilePaths.getFileNameString(parent))) {
                return parent;
            }
            appRoot = parent.getParent();
        } else if (FilePaths.getAbsolutePathString(source).replace(File.separatorChar, '/').endsWith("production/q-bootloader")) {
            // running from the IDE's build output
            Path parent = source.getParent();
            Path grandParent = parent != null ? parent.getParent() : null;
            appRoot = grandParent != null ? grandParent.getParent() : null;
            Check.isTrue(Files.isDirectory(appRoot.resolve("src"), new java.nio.file.LinkOption[0]));
        } else {
            // Any other class directory is taken to sit five levels below the root: /a/b/c/d/e/f
            // gives /a.
            Path parent = source.getParent();
            Path level2 = parent != null ? parent.getParent() : null;
            Path level3 = level2 != null ? level2.getParent() : null;
            Path level4 = level3 != null ? level3.getParent() : null;
            appRoot = level4 != null ? level4.getParent() : null;
        }
        // Reached when a jar's parent has no parent or the class directory is too shallow.
        if (appRoot == null)
            throw new InternalError("Can't determine appRoot; source=" + source);
        return appRoot;
    }

    public static Path controlFilePath(Path repoRoot, int number) {
        // E.g. number 7 gives repoRoot/control-7.
        return repoRoot.resolve("control-" + number);
    }

    public static Path updatesDirectory(String applicationName, String vendor) {
        String property;
        Path path;
        // smartboot.sourceDirectory overrides everything; a relative value is resolved against
        // findAppRoot.
        String str = System.getProperty("smartboot.sourceDirectory");
        if (str != null) {
            path = Paths.get(str, new String[0]);
            if (!path.isAbsolute())
                path = findAppRoot().resolve(str);
        } else {
            Path section = null;
            // macOS uses ~/Library/Application Support/<app>, Linux the XDG data home with a
            // lowercase name if it exists as an absolute directory; all other cases use
            // userConfigDir. Each gets an updates subdirectory.
            if (Platform.isMac()) {
                property = UserDirs.userHome;
                section = FilePaths.resolvePath(property, "Library/Application Support/" + applicationName);
            } else if (Platform.isLinux()) {
                Path xdg = UserDirs.getDataHome();
                if (xdg.isAbsolute() && Files.isDirectory(xdg))
                    section = xdg.resolve(applicationName.toLowerCase());
            }
            if (section == null)
                section = userConfigDir(applicationName, vendor);
            path = section.resolve("updates");
        }
        return path;
    }

    public static BootConfig readConfiguration(Path controlFilePath, Path repoRoot, Properties bootloaderProperties) throws IOException {
        ControlFile controlFile;
        try (InputStream stream = Files.newInputStream(controlFilePath, new java.nio.file.OpenOption[0])) {
            controlFile = ControlFile.read(stream);
        }
        Logger l = LoggerFactory.getLogger("bootloader");
        l.debug("readConfigurationFromControlFile: controlFile=" + controlFilePath + ",repoRoot=" + repoRoot + ",bootProperties=" + bootloaderProperties);
        // The config jar is not read from the install; its control entry maps it to a file in the
        // repository.
        Path configFile = resolveEntry(bootloaderConfigJar, controlFilePath, controlFile, repoRoot);
        l.debug("configFile=" + configFile);
        // findResource searches only this loader's own URL, so a bootloader/config from the parent
        // or the application classpath is never picked up.
        try (URLClassLoader bootloaderConfigClassLoader = new URLClassLoader(new URL[] { configFile.toUri().toURL() }, new NoResourceClassLoader())) {
            URL resource = bootloaderConfigClassLoader.findResource("bootloader/config");
            if (resource == null)
                throw new IOException("Could not find bootloader/config in " + configFile);
            l.debug("resource=" + resource);
            try (InputStream stream = resource.openStream(); BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                // first line is the main class, every further line names a jar
                String mainClass = reader.readLine();
                List<Path> jars = new ArrayList();
                // Each name is a sibling of bootloader-config.jar, e.g. core.jar becomes lib/core.jar
                // before lookup in the control file; extra jars follow the configured ones in their
                // given order.
                for (String jar = reader.readLine(); jar != null; jar = reader.readLine())
                    jars.add(resolveEntry(bootloaderConfigJar.getParent().resolve(jar), controlFilePath, controlFile, repoRoot));
                for (String jar : (List<String>) additionalJars(bootloaderProperties))
                    jars.add(resolveEntry(bootloaderConfigJar.getParent().resolve(jar), controlFilePath, controlFile, repoRoot));
                return new BootConfig(mainClass, jars, controlFile);
            }
        }
    }

    public static BuildInfo readBuildInfo(Path controlJar) throws IOException {
        // Locates bootloader.jar relative to controlJar.
        Path path = RelativePath.resolveIn(controlJar, bootloaderJar);
        URLClassLoader versionClassLoader = new URLClassLoader(new URL[] { path
                .toUri().toURL() }, ClassLoader.getSystemClassLoader());
        // The system loader is asked first under standard delegation, so a bootloader/build on the
        // running classpath wins over the one in the jar.
        InputStream input = versionClassLoader.getResourceAsStream("bootloader/build");
        // In an uninstalled development tree, known source-resource locations are tried in fixed
        // order and the first existing file is used.
        if (!BootFlags.isInstalled()) {
            if (input == null)
                try {
                    input = Files.newInputStream(controlJar.resolve("src/main/resources/norterex/build"), new java.nio.file.OpenOption[0]);
                } catch (NoSuchFileException e) {
                    input = null;
                }
            if (input == null)
                try {
                    input = Files.newInputStream(controlJar.resolve("src/main/resources/smartsynchronize/build"), new java.nio.file.OpenOption[0]);
                } catch (NoSuchFileException e) {
                    input = null;
                }
            if (input == null)
                try {
                    input = Files.newInputStream(controlJar.resolve("src/app/resources/deepgit/build"), new java.nio.file.OpenOption[0]);
                } catch (NoSuchFileException e) {
                    input = null;
                }
            if (input == null)
                try {
                    input = Files.newInputStream(controlJar.resolve("src/deepgit/resources/deepgit/build"), new java.nio.file.OpenOption[0]);
                } catch (NoSuchFileException e) {
                    input = null;
                }
            if (input == null)
                try {
                    input = Files.newInputStream(controlJar.resolve("src/main/resources/smartsvn/build"), new java.nio.file.OpenOption[0]);
                } catch (NoSuchFileException e) {
                    input = null;
                }
        }
        if (input == null) {
            versionClassLoader.close();
            throw new IOException("Could not find build properties for '" + controlJar + "'.");
        }
        try {
            return parseBuildInfo(input);
        } catch (ParseException e) {
            // The parse cause is dropped; only the control jar path is reported.
            throw new IOException("Could not parse build-properties for '" + controlJar + "'.");
        } finally {
            input.close();
            versionClassLoader.close();
        }
    }

    public static void debugLog(String text) {
        if (!debug)
            return;
        System.out.println(text);
    }

    public static Properties loadBootProperties() {
        // A missing resource or a read error yields empty or partly loaded properties rather than
        // an exception.
        Properties result = new Properties();
        try (InputStream s = BootloaderUtils.class.getResourceAsStream("/bootloader/properties")) {
            if (s != null)
                result.load(s);
        } catch (IOException iOException) {}
        return result;
    }

    public static boolean hasChecksums() {
        // Checked in order: the environment flag, the checksums file under the install root, and
        // on macOS also a checksums file directly in the install root.
        if (BootFlags.CHECKSUMS_PRESENT)
            return true;
        Path installRoot = getInstallRoot();
        Path checksumFile = checksumsFile(installRoot);
        if (Files.isRegularFile(checksumFile, new java.nio.file.LinkOption[0]))
            return true;
        if (Platform.isMac())
            return Files.isRegularFile(installRoot.resolve(FilePaths.getFileNameString(checksumFile)), new java.nio.file.LinkOption[0]);
        return false;
    }

    public static Path checksumsFile(@NotNull Path installRoot) {
        String path = "checksums";
        // On macOS the file lives in the bundle's Contents/Resources.
        if (Platform.isMac())
            path = "Contents/Resources/" + path;
        return installRoot.resolve(path);
    }

    private static MessageDigest newDigest(@NotNull DigestAlgorithm algorithm) throws IOException {
        try {
            // A missing algorithm is reported as IOException carrying only the message, so callers
            // handle one exception type.
            return MessageDigest.getInstance(algorithm.getName());
        } catch (NoSuchAlgorithmException|InternalError e) {
            throw new IOException(e.getMessage());
        }
    }

    private static int readVersionFile(Path versionPath) throws IOException {
        try (BufferedReader stream = Files.newBufferedReader(versionPath)) {
            // An empty file makes readLine return null, which parseInt rejects, so it becomes an
            // IOException too.
            return Integer.parseInt(stream.readLine());
        } catch (NumberFormatException e) {
            throw new IOException(e);
        }
    }

    private static BuildInfo parseBuildInfo(InputStream in) throws IOException, ParseException {
        try (InputStream ins = in) {
            Properties buildProps = new Properties();
            buildProps.load(in);
            // A buildNumber of zero or less is stored as null, meaning no number.
            Integer number = Integer.parseInt(buildProps.getProperty("buildNumber"));
            if (number.intValue() <= 0)
                number = null;
            // buildDate must be in yyyy-MM-dd form; only the exact text "true" marks a build
            // experimental.
            Date date = (new SimpleDateFormat("yyyy-MM-dd", Locale.US)).parse(buildProps.getProperty("buildDate"));
            boolean experimental = "true".equals(buildProps.getProperty("buildExperimental"));
            String displayVersion = buildProps.getProperty("displayVersion");
            return new BuildInfo(number, date, experimental, displayVersion);
        }
    }

    private static List additionalJars(Properties bootloaderProperties) {
        // The system property takes precedence over the bootloader properties.
        String additionalJars = System.getProperty("smartboot.additionalJars");
        List<String> jarList = new ArrayList<String>();
        if (additionalJars == null)
            additionalJars = bootloaderProperties.getProperty("smartboot.additionalJars");
        if (additionalJars != null) {
            debugLog("smartboot.additionalJars: " + additionalJars);
            List<String> jars = Strings.split(additionalJars, ",", false);
            for (String jar : jars) {
                OperatingSystem platform = OperatingSystem.CURRENT;
                // $P becomes the current platform id and $G its SWT id, so swt-$G.jar on Windows
                // becomes swt-win32.jar.
                jarList.add(jar.replace("$P", platform.getPlatformId()).replace("$G", (CharSequence)swtPlatforms.get(platform)));
            }
        }
        return jarList;
    }

    @NotNull
    private static Path classSourcePath() {
        // The value recorded by initDigest or given on the command line is preferred over the
        // actual code source.
        String classSource = System.getProperty("smartboot.classSource");
        if (classSource != null) {
            return Paths.get(classSource, new String[0]);
        }
        return codeSourceDir();
    }

    private static Path codeSourceDir() {
        // The location of the jar or class directory this class was loaded from.
        URL url = (BootloaderUtils.class.getProtectionDomain().getCodeSource().getLocation());
        try {
            if (!Objects.equals(url.getProtocol(), "file"))
                throw new BootstrapException();
            return Paths.get(url.toURI());
        } catch (URISyntaxException|IllegalArgumentException e) {
            throw new BootstrapException(e);
        }
    }

    private static Path resolveEntry(RelativePath entry, Path controlFilePath, ControlFile controlFile, Path repoRoot) throws ControlFileException {
        // Each failure throws ControlFileException with a detailed message and a shorter one naming
        // only the file name or entry.
        ControlEntry controlEntry = controlFile.getEntry(entry);
        if (controlEntry == null)
            throw new ControlFileException("Control file '" + controlFilePath + "' does not contain entry '" + entry
                    .getName() + "'.", "Control file '" + FilePaths.getFileNameString(controlFilePath) + "' does not contain entry '" + entry
                    .getName() + "'.");
        String name = controlEntry.getRepositoryName();
        if (name == null)
            throw new ControlFileException("Control file entry for '" + entry + "' does not have a repository name assigned.", "Control file entry for '" + entry + "' does not have a repository name assigned.");
        // Repository names resolve directly below the repository root and must be regular files.
        Path path = repoRoot.resolve(name);
        if (!Files.isRegularFile(path))
            throw new ControlFileException("Repository at '" + repoRoot + "' does not contain file '" + path + "'", "Repository does not contain file '" + name + "'");
        return path;
    }
}
