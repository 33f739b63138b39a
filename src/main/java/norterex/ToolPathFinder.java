/*
 * Finds candidate executables for a tool by reading an environment map, a platform value and a
 * home directory, all fixed at construction. Every environment lookup goes through resolveEnvPath,
 * which on Windows also matches keys case-insensitively. The search methods each build an ordered
 * list of existing regular files from PATH, fixed system directories or package-manager install
 * trees. Callers can then pass such a list to findFirstValid, with a PathValidator that may call
 * canRun to launch the candidate and check its exit code.
 */
package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ToolPathFinder {
  /**
   * Stored as given, so changes the caller makes to the map afterwards show up in later lookups.
   */
  private final @NotNull Map environment;
  private final @NotNull OperatingSystem2 platform;
  /**
   * Resolved once in the constructor, preferring environment variables over the constructor
   * argument.
   */
  private final @Nullable Path homeDir;

  /**
   * Checks run in the order Windows, Mac, Linux, and the first match wins.
   */
  public static @NotNull OperatingSystem2 currentPlatform() {
    if (Platform.isWindows()) return OperatingSystem2.WINDOWS;
    if (Platform.isMac()) return OperatingSystem2.MAC;
    if (Platform.isLinux()) return OperatingSystem2.LINUX;
    return OperatingSystem2.UNSUPPORTED;
  }

  public static @Nullable Path findFirstValid(final @NotNull Collection candidates,
                                              final @NotNull PathValidator validator) throws IOException {
    // Copying into a LinkedHashSet drops duplicate paths but keeps their first-seen order, so each
    // candidate is validated at most once. An empty collection, or one where nothing passes, gives
    // null. An IOException from the validator stops the search and propagates.
    for (final Path candidate : new LinkedHashSet<Path>(candidates))
      if (validator.isValid(candidate)) return candidate;
    return null;
  }

  /**
   * Success means the process started, finished within five seconds and exited with code 0. Its
   * output and error streams are discarded, so a chatty tool cannot block on a full pipe.
   */
  public static boolean canRun(final @NotNull Path executable,
                               final @NotNull List arguments) throws IOException {
    final var command = new ArrayList();
    command.add(executable.toString());
    command.addAll(arguments);

    final Process process;
    try {
      process = new ProcessBuilder(command)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .redirectError(ProcessBuilder.Redirect.DISCARD)
          .start();
    } catch (IOException _) {
      // A launch failure, such as a missing or non-executable file, counts as "cannot run" rather
      // than an error.
      return false;
    }

    try {
      // On timeout waitFor returns false, which skips exitValue, a call that would throw on a
      // process still running.
      return process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0;
    } catch (InterruptedException e) {
      // The interrupt flag is restored before rethrowing, so callers further up can still see the
      // interruption.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while checking " + executable, e);
    } finally {
      // Runs on every path out of the wait, so a timed-out or interrupted process is not left
      // running.
      if (process.isAlive()) process.destroyForcibly();
    }
  }

  public static void requireValid(final @NotNull Path tool,
                                  final @NotNull List arguments,
                                  final @NotNull BiPredicate check)
      throws ValidationException {
    // The exception carries no message, so callers that need context must add it themselves.
    if (!check.test(tool, arguments)) throw new ValidationException();
  }

  public static void addIfRegularFile(final @NotNull Collection collection,
                                      final @Nullable Path candidate) {
    // Null candidates and anything that is not an existing regular file, such as directories, are
    // silently skipped.
    if (candidate != null && Files.isRegularFile(candidate)) collection.add(candidate);
  }

  public static @NotNull List listDirectorySorted(final @NotNull Path directory) throws IOException {
    // A missing path or a plain file gives an immutable empty list, while a real directory gives a
    // mutable list.
    if (!Files.isDirectory(directory)) return List.of();
    final var entries = new ArrayList();
    try (var stream = Files.newDirectoryStream(directory)) {
      for (final Path entry : stream) entries.add(entry);
    }
    // descending order of the file names
    entries.sort((Comparator<Path>) (a, b) -> {
      final String left = a.getFileName().toString();
      final String right = b.getFileName().toString();
      // Arguments are swapped, so the order is descending: ColorOrder.compare decides first and
      // reverse string order only breaks its ties.
      final int byVersion = ColorOrder.compare(right, left);
      return byVersion != 0 ? byVersion : right.compareTo(left);
    });
    return entries;
  }

  public ToolPathFinder(final @NotNull Map environment,
                        final @NotNull OperatingSystem2 platform,
                        final @Nullable Path homeDir) {
    this.environment = environment;
    this.platform = platform;
    // Windows prefers USERPROFILE and falls back to HOME; every other platform does the reverse.
    final String preferredHomeKey = platform == OperatingSystem2.WINDOWS ? "USERPROFILE" : "HOME";
    final String fallbackHomeKey = platform == OperatingSystem2.WINDOWS ? "HOME" : "USERPROFILE";
    // resolveEnvPath reads environment and platform, so those two fields must be assigned before
    // this call.
    final var preferredHome = resolveEnvPath(preferredHomeKey);
    final var fallbackHome = resolveEnvPath(fallbackHomeKey);
    // Example: on LINUX with HOME set to /home/u, homeDir becomes /home/u and the argument is
    // ignored; with neither variable set, the argument is used.
    this.homeDir = preferredHome != null ? preferredHome : fallbackHome != null ? fallbackHome : homeDir;
  }

  public @Nullable Path getHomeDir() {
    return homeDir;
  }

  public @NotNull String withExecutableSuffix(final @NotNull String name) {
    // Example: "git" becomes "git.exe" on Windows and stays "git" elsewhere.
    return platform == OperatingSystem2.WINDOWS ? name + ".exe" : name;
  }

  public @Nullable Path resolveEnvPath(final @NotNull String key) {
    // Exact-key lookup comes first; the case-insensitive scan below runs only on Windows and only
    // when the exact key gives nothing usable.
    String raw = Strings.emptyToNull((String) environment.get(key));
    // environment variable names are case-insensitive on Windows
    if (raw == null && platform == OperatingSystem2.WINDOWS)
      for (final Map.Entry<String, String> entry : (Iterable<Map.Entry<String, String>>) environment.entrySet())
        if (key.equalsIgnoreCase(entry.getKey())) {
          // If several keys differ only in case, the first one in the map's iteration order wins,
          // even if its value gives nothing.
          raw = Strings.emptyToNull(entry.getValue());
          break;
        }
    // Values that parsePath rejects give null just like absent variables.
    return raw != null ? parsePath(raw) : null;
  }

  public @Nullable Path getLocalAppData() {
    // The fallback is built on every platform, so without LOCALAPPDATA a non-Windows home still
    // yields home/AppData/Local.
    final var fallback = homeDir != null ? homeDir.resolve("AppData/Local") : null;
    return envPathOrDefault("LOCALAPPDATA", fallback);
  }

  public @NotNull List findInPathDirs(final @NotNull String toolName) {
    final var candidates = new ArrayList();
    for (final Path dir : (List<Path>) getPathEntries()) {
      // Results keep PATH order; a directory listed twice in PATH contributes its file twice,
      // since a list is used.
      addIfRegularFile(candidates, dir.resolve(withExecutableSuffix(toolName)));
      // On Windows the bare name is checked after the .exe name, so "tool.exe" comes before "tool"
      // from the same directory.
      if (platform == OperatingSystem2.WINDOWS) addIfRegularFile(candidates, dir.resolve(toolName));
    }
    return candidates;
  }

  public @NotNull List findInCommonLocations(final @NotNull String toolName) {
    final var roots = new LinkedHashSet<Path>();
    // The set drops repeated roots while keeping insertion order, which sets the order of the
    // results.
    if (homeDir != null) roots.add(homeDir.resolve(".local/bin"));
    if (platform == OperatingSystem2.WINDOWS) {
      // On Windows the roots are checked in this order: home .local/bin, then the WinGet, Scoop
      // and Chocolatey roots.
      final List<Path> packageRoots = getWinGetRoots();
      for (final Path packageRoot : packageRoots)
        roots.add(packageRoot.resolve("Links"));
      final List<Path> scoopRoots = getScoopRoots();
      for (final Path scoopRoot : scoopRoots)
        roots.add(scoopRoot.resolve("shims"));
      final List<Path> chocoRoots = getChocolateyRoots();
      for (final Path chocoRoot : chocoRoots)
        roots.add(chocoRoot.resolve("bin"));
    } else {
      // On MAC the prefix /usr/local yields /usr/local/bin, which the set later ignores when the
      // fixed entry is added again.
      final List<Path> homebrewPrefixes = getHomebrewPrefixes();
      for (final Path homebrewPrefix : homebrewPrefixes)
        roots.add(homebrewPrefix.resolve("bin"));
      roots.add(Path.of("/usr/local/bin"));
      roots.add(Path.of("/usr/bin"));
      roots.add(Path.of("/bin"));
      roots.add(Path.of("/opt/local/bin"));
    }
    // Only the suffixed name is tried here, unlike findInPathDirs, which also tries the bare name
    // on Windows.
    final var candidates = new ArrayList();
    for (final Path dir : roots)
      addIfRegularFile(candidates, dir.resolve(withExecutableSuffix(toolName)));
    return candidates;
  }

  public @NotNull List findCaskroomExecutables(final @NotNull List caskTokens,
                                               final @NotNull String executableName) throws IOException {
    final var caskroomRoots = new LinkedHashSet<Path>();
    // An explicit HOMEBREW_CASKROOM root is searched before any prefix-derived Caskroom.
    final var caskroom = resolveEnvPath("HOMEBREW_CASKROOM");
    if (caskroom != null) caskroomRoots.add(caskroom);
    final List<Path> prefixes = getHomebrewPrefixes();
    for (final Path prefix : prefixes)
      caskroomRoots.add(prefix.resolve("Caskroom"));
    final var results = new ArrayList();
    for (final Path caskroomRoot : caskroomRoots)
      for (final String token : (List<String>) caskTokens) {
        // Each token directory is listed with its subdirectories in descending order, so the
        // highest-ranked version is checked first; a missing token gives no entries.
        final List<Path> apps = listDirectorySorted(caskroomRoot.resolve(token));
        for (final Path app : apps) {
          // Within each version directory, bin/<name> is checked before <name>; no executable
          // suffix is added.
          addIfRegularFile(results, app.resolve("bin").resolve(executableName));
          addIfRegularFile(results, app.resolve(executableName));
        }
      }
    return results;
  }

  public @NotNull List findPackageManagerExecutables(final @NotNull String scoopAppId,
                                                     final @NotNull String winGetPrefix,
                                                     final @NotNull List executableFiles)
      throws IOException {
    final var results = new ArrayList();

    final List<Path> scoopRoots = getScoopRoots();
    for (final Path root : scoopRoots) {
      // Only the "current" directory of the app is checked, not other installed versions.
      final Path app = root.resolve("apps").resolve(scoopAppId).resolve("current");
      for (final String fileName : (List<String>) executableFiles) {
        addIfRegularFile(results, app.resolve("bin").resolve(fileName));
        addIfRegularFile(results, app.resolve(fileName));
      }
    }

    final List<Path> chocoRoots = getChocolateyRoots();
    for (final Path root : chocoRoots) {
      // The same scoopAppId also names the Chocolatey lib directory.
      final Path tools = root.resolve("lib").resolve(scoopAppId).resolve("tools");
      for (final String fileName : (List<String>) executableFiles)
        addIfRegularFile(results, tools.resolve(fileName));
    }

    final List<Path> winGetRoots = getWinGetRoots();
    for (final Path root : winGetRoots) {
      final List<Path> packages = listDirectorySorted(root.resolve("Packages"));
      for (final Path pkg : packages) {
        // The prefix must be followed by an underscore, so "Acme.Tool" matches "Acme.Tool_x1" but
        // not "Acme.Toolkit_x1".
        if (!pkg.getFileName().toString().startsWith(winGetPrefix + "_")) continue;
        for (final String fileName : (List<String>) executableFiles) {
          // Unlike the Scoop roots, the package root is checked before its bin directory here.
          addIfRegularFile(results, pkg.resolve(fileName));
          addIfRegularFile(results, pkg.resolve("bin").resolve(fileName));
        }
      }
    }

    return results;
  }

  public @NotNull List getNpmGlobalDirs() {
    final var npmPrefixes = new LinkedHashSet<Path>();
    // Both spellings are read; when they resolve to the same path, the set keeps just one copy.
    final var lowerCasePrefix = resolveEnvPath("npm_config_prefix");
    final var upperCasePrefix = resolveEnvPath("NPM_CONFIG_PREFIX");
    if (lowerCasePrefix != null) npmPrefixes.add(lowerCasePrefix);
    if (upperCasePrefix != null) npmPrefixes.add(upperCasePrefix);

    final var globalDirs = new LinkedHashSet();
    if (platform == OperatingSystem2.WINDOWS) {
      final var fallback = homeDir != null ? homeDir.resolve("AppData/Roaming") : null;
      final var appData = envPathOrDefault("APPDATA", fallback);
      if (appData != null) npmPrefixes.add(appData.resolve("npm"));
      // On Windows each PATH directory is treated as a prefix, so C:\node gives
      // C:\node\node_modules.
      npmPrefixes.addAll(getPathEntries());
      for (final Path prefix : npmPrefixes)
        globalDirs.add(prefix.resolve("node_modules"));
    } else {
      npmPrefixes.addAll(getHomebrewPrefixes());
      npmPrefixes.add(Path.of("/usr/local"));
      npmPrefixes.add(Path.of("/usr"));
      if (homeDir != null) {
        npmPrefixes.add(homeDir.resolve(".local"));
        npmPrefixes.add(homeDir.resolve(".npm-global"));
      }
      final List<Path> pathEntries = getPathEntries();
      for (final Path entry : pathEntries) {
        // Only PATH entries whose last element is exactly "bin" count; example: /opt/node/bin adds
        // prefix /opt/node, giving /opt/node/lib/node_modules.
        if (entry.getFileName() == null || !entry.getFileName().toString().equals("bin")) continue;
        final Path parent = entry.getParent();
        if (parent != null) npmPrefixes.add(parent);
      }
      for (final Path prefix : npmPrefixes)
        globalDirs.add(prefix.resolve("lib/node_modules"));
    }

    // An immutable copy in first-seen order; duplicates across sources were already removed by the
    // sets.
    return List.copyOf(globalDirs);
  }

  private @NotNull List getHomebrewPrefixes() {
    final var prefixes = new LinkedHashSet();
    final var fromEnv = resolveEnvPath("HOMEBREW_PREFIX");
    if (fromEnv != null) prefixes.add(fromEnv);
    // HOMEBREW_PREFIX comes first; WINDOWS and UNSUPPORTED get only the environment value, if any.
    if (platform == OperatingSystem2.MAC) {
      prefixes.add(Path.of("/opt/homebrew"));
      prefixes.add(Path.of("/usr/local"));
    } else if (platform == OperatingSystem2.LINUX)
      prefixes.add(Path.of("/home/linuxbrew/.linuxbrew"));
    return List.copyOf(prefixes);
  }

  private @NotNull List getWinGetRoots() {
    final var roots = new ArrayList();
    final var localAppData = getLocalAppData();
    // The user-level root comes before the machine-wide one under PROGRAMFILES.
    if (localAppData != null) roots.add(localAppData.resolve("Microsoft/WinGet"));
    final var programFiles = resolveEnvPath("PROGRAMFILES");
    if (programFiles != null) roots.add(programFiles.resolve("WinGet"));
    return roots;
  }

  private @NotNull List getScoopRoots() {
    final var roots = new ArrayList();
    final var fallback = homeDir != null ? homeDir.resolve("scoop") : null;
    // The per-user root is SCOOP, or home/scoop when SCOOP is unset.
    final var scoop = envPathOrDefault("SCOOP", fallback);
    if (scoop != null) roots.add(scoop);
    final var programData = resolveEnvPath("PROGRAMDATA");
    final var globalFallback = programData != null ? programData.resolve("scoop") : null;
    // The global root is SCOOP_GLOBAL, or PROGRAMDATA/scoop; with neither set, it is left out.
    final var scoopGlobal = envPathOrDefault("SCOOP_GLOBAL", globalFallback);
    if (scoopGlobal != null) roots.add(scoopGlobal);
    return roots;
  }

  private @NotNull List getChocolateyRoots() {
    final var programData = resolveEnvPath("PROGRAMDATA");
    final var fallback = programData != null ? programData.resolve("chocolatey") : null;
    final var chocolateyInstall = envPathOrDefault("ChocolateyInstall", fallback);
    // Gives zero or one root, never more.
    return chocolateyInstall != null ? List.of(chocolateyInstall) : List.of();
  }

  private @Nullable Path envPathOrDefault(final @NotNull String key,
                                          final @Nullable Path fallback) {
    final var fromEnv = resolveEnvPath(key);
    // The environment value wins even when the fallback points to a different existing directory.
    return fromEnv != null ? fromEnv : fallback;
  }

  private @NotNull List getPathEntries() {
    // The raw value is read directly; an empty PATH splits into one blank segment, which the loop
    // skips.
    String rawPath = (String) environment.get("PATH");
    if (rawPath == null && platform == OperatingSystem2.WINDOWS)
      for (final Map.Entry<String, String> entry : (Iterable<Map.Entry<String, String>>) environment.entrySet())
        if (entry.getKey().equalsIgnoreCase("PATH")) {
          rawPath = entry.getValue();
          break;
        }
    final var entries = new ArrayList();
    if (rawPath == null) return entries;
    final var separator = platform == OperatingSystem2.WINDOWS ? ";" : ":";
    // Both separators are literal in a regex; example: "/usr/bin::/bin " yields /usr/bin and /bin,
    // since blank segments are skipped and each segment is trimmed.
    for (final String segment : rawPath.split(separator)) {
      final String trimmed = segment.trim();
      if (trimmed.isEmpty()) continue;
      final var entry = parsePath(trimmed);
      if (entry != null) entries.add(entry);
    }
    return entries;
  }

  private static @Nullable Path parsePath(final @NotNull String raw) {
    // strips surrounding double quotes
    final String value = raw.length() >= 2 && raw.startsWith("\"") && raw.endsWith("\"")
        ? raw.substring(1, raw.length() - 1)
        : raw;
    // A value of just two quote characters strips to empty and gives null; a single quote
    // character is left as it is.
    if (value.isEmpty()) return null;
    try {
      return Path.of(value);
    } catch (InvalidPathException _) {
      // Malformed paths are dropped instead of failing the whole search.
      return null;
    }
  }
}
