/*
 * Searches a fixed series of locations for a Codex executable. For detection it wraps the first
 * accepted path in a launch spec, or returns a problem description when no path is accepted.
 * findCodex works in three tiers: PATH plus installer locations, then package-manager or Caskroom
 * locations plus npm locations, then versioned standalone release directories, and it returns at
 * the first candidate the validator accepts. findInstalledCodex accepts any regular file, whereas
 * detect runs each candidate with app-server --help. Environment, OS and home directory are passed
 * in as parameters, so detectWith can run against any values.
 */
package norterex;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Locates the Codex executable.
 */
final class CodexLocator {

  /**
   * These target triples are used both to build npm package names and to match release directory
   * suffixes; x86_64 comes before aarch64, which sets the order of npm candidates.
   */
  private static final List windowsTriples =
    List.of("x86_64-pc-windows-msvc", "aarch64-pc-windows-msvc");

  private static final List macTriples =
    List.of("x86_64-apple-darwin", "aarch64-apple-darwin");

  private static final List linuxTriples =
    List.of("x86_64-unknown-linux-musl", "aarch64-unknown-linux-musl");

  /**
   * Finds the installed Codex executable or {@code null} if it cannot be located.
   *
   * @return Path to the installed Codex executable, or {@code null}.
   * @throws IOException If detection fails.
   */
  static @Nullable Path findInstalledCodex() throws IOException {
    OperatingSystem2 os = ToolPathFinder.currentPlatform();
    // Returns before any filesystem lookup on an unsupported platform.
    if (os == OperatingSystem2.UNSUPPORTED) {
      return null;
    }

    // Files::isRegularFile is the validator here, so candidates are only checked for existence and
    // no process is started.
    CodexBinary codexBinary = findCodex(
      System.getenv(),
      os,
      CodexLocator.systemPropertyPath("user.home"),
      Files::isRegularFile
    );

    return codexBinary != null ? codexBinary.getPath() : null;
  }

  /**
   * Detects the Codex executable and builds its launch spec.
   *
   * @param contextFactory Predicate used while validating candidates with {@code codex app-server --help}.
   * @return Codex detection result.
   * @throws IOException If detection fails.
   */
  static @NotNull CodexDetectionResult detect(
    @NotNull BiPredicate contextFactory
  ) throws IOException {
    return detectWith(
      System.getenv(),
      ToolPathFinder.currentPlatform(),
      CodexLocator.systemPropertyPath("user.home"),
      codexPath -> {
        List appServerHelpArgs = List.of("app-server", "--help");
        // The context predicate goes to requireValid first; the boolean from canRun then decides
        // whether this candidate is accepted.
        ToolPathFinder.requireValid(
          codexPath,
          appServerHelpArgs,
          contextFactory
        );

        return ToolPathFinder.canRun(
          codexPath,
          appServerHelpArgs
        );
      }
    );
  }

  /**
   * Detects Codex using explicit environment information.
   *
   * @param env       Environment variables.
   * @param os        Operating system.
   * @param homeDir   User home directory.
   * @param validator Predicate used to accept or reject candidate paths.
   * @return Codex detection result.
   * @throws IOException If detection fails.
   */
  static @NotNull CodexDetectionResult detectWith(
    @NotNull Map env,
    @NotNull OperatingSystem2 os,
    @Nullable Path homeDir,
    @NotNull PathValidator validator
  ) throws IOException {
    // An unsupported OS yields a result with a problem instead of an exception, which is why
    // notFoundProblem and nodePackageLocations can treat UNSUPPORTED as impossible.
    if (os == OperatingSystem2.UNSUPPORTED) {
      return new CodexDetectionResult(
        null,
        new CodexProblem(
          "sgAiCodexAutoDetectUnsupportedOs",
          "Codex auto-detect is not available on this operating system.",
          "NorteRex did not change the Codex configuration."
        )
      );
    }

    CodexBinary codexBinary = findCodex(
      env,
      os,
      homeDir,
      validator
    );

    if (codexBinary == null) {
      return new CodexDetectionResult(
        null,
        CodexLocator.notFoundProblem(os)
      );
    }

    // A result carries either a launch spec or a problem, never both.
    return new CodexDetectionResult(
      toLaunchSpec(codexBinary),
      null
    );
  }

  /**
   * Finds Codex using installed binaries first and standalone releases as fallback.
   */
  private static @Nullable CodexBinary findCodex(
    @NotNull Map env,
    @NotNull OperatingSystem2 os,
    @Nullable Path homeDir,
    @NotNull PathValidator validator
  ) throws IOException {
    ToolPathFinder pathFinder = new ToolPathFinder(env, os, homeDir);

    /*
     * PATH and installer locations are tried before package-manager and npm locations.
     */
    LinkedHashSet installedCandidates = new LinkedHashSet<>(
      pathFinder.findInPathDirs("codex")
    );

    // The set keeps first-seen order and drops an install location that was already found through
    // PATH, so that location is validated only once.
    installedCandidates.addAll(
      CodexLocator.installLocations(pathFinder, os)
    );

    // The first candidate in insertion order that passes the validator ends the search; later
    // tiers are not searched.
    Path installedPath = ToolPathFinder.findFirstValid(
      installedCandidates,
      validator
    );

    if (installedPath != null) {
      return new CodexBinary(installedPath);
    }

    List candidatePaths = new ArrayList();

    // Windows looks for package-manager installs under the id OpenAI.Codex with three possible
    // file names; the other systems search Caskroom instead.
    if (os == OperatingSystem2.WINDOWS) {
      candidatePaths.addAll(pathFinder.findPackageManagerExecutables(
        "codex",
        "OpenAI.Codex",
        List.of("codex.exe", "codex-x86_64-pc-windows-msvc.exe", "codex-aarch64-pc-windows-msvc.exe")
      ));
    }
    else {
      candidatePaths.addAll(pathFinder.findCaskroomExecutables(
        List.of("codex"),
        "codex"
      ));
    }

    candidatePaths.addAll(
      CodexLocator.nodePackageLocations(pathFinder, os)
    );

    Path fallbackPath = ToolPathFinder.findFirstValid(
      candidatePaths,
      validator
    );

    if (fallbackPath != null) {
      return new CodexBinary(fallbackPath);
    }

    /*
     * Release directories are sorted newest first, so the first valid one wins.
     */
    for (CodexInstall install : (List<CodexInstall>) listReleaseInstalls(
      pathFinder,
      os
    )) {
      // Releases are tried newest first, so an older release is used only when every newer one
      // fails validation.
      if (validator.isValid(install.getPath())) {
        return new CodexBinary(install.getPath());
      }
    }

    // Null means no tier produced a valid candidate; detectWith turns this into a not-found
    // problem.
    return null;
  }

  private static @NotNull CodexLaunchSpec toLaunchSpec(
    @NotNull CodexBinary codexBinary
  ) {
    // The ${model}, ${reasoningEffort}, ${serviceTier} and ${contextWindow} placeholders stay
    // literal in the argument string, which always ends with app-server --stdio.
    return new CodexLaunchSpec(
      codexBinary.getPath(),
      "-c model=${model} " +
        "-c model_reasoning_effort=${reasoningEffort} " +
        "-c service_tier=${serviceTier} " +
        "-c model_context_window=${contextWindow} " +
        "app-server --stdio",
      ""
    );
  }

  private static @NotNull CodexProblem notFoundProblem(
    @NotNull OperatingSystem2 os
  ) {
    String detail;

    // The detail text lists the places searched on each OS; UNSUPPORTED throws because detectWith
    // handles it earlier.
    switch (os) {
      case WINDOWS:
        detail = "NorteRex looked for codex in PATH, standalone installer " +
          "locations (including CODEX_HOME and CODEX_INSTALL_DIR), and " +
          "WinGet, npm, Scoop and Chocolatey locations, validated candidates with " +
          "'codex app-server --help', and did not change the Codex configuration.";
        break;
      case MAC:
        detail = "NorteRex looked for codex in PATH, standalone installer " +
          "locations (including CODEX_HOME and CODEX_INSTALL_DIR), and " +
          "Homebrew, npm, MacPorts and system command directories, " +
          "validated candidates with 'codex app-server --help', and did not change " +
          "the Codex configuration.";
        break;
      case LINUX:
        detail = "NorteRex looked for codex in PATH, standalone installer " +
          "locations (including CODEX_HOME and CODEX_INSTALL_DIR), and " +
          "Homebrew, npm and system command directories, validated candidates with " +
          "'codex app-server --help', and did not change the Codex configuration.";
        break;
      case UNSUPPORTED:
        throw new IllegalStateException(
          "Unsupported OS should already have been handled"
        );
      default:
        // Any OperatingSystem2 value not matched above ends in MatchException.
        throw new MatchException(null, null);
    }

    return new CodexProblem(
      "sgAiCodexAutoDetectNotFound",
      "Codex was not detected.",
      detail
    );
  }

  /**
   * Installer and local-install locations.
   */
  private static @NotNull List installLocations(
    @NotNull ToolPathFinder pathFinder,
    @NotNull OperatingSystem2 os
  ) {
    // Candidates are gathered in priority order: CODEX_INSTALL_DIR, the OS installer location,
    // CODEX_HOME current/bin, CODEX_HOME current, then common locations.
    List candidates = new ArrayList();

    // Explicit install directory from CODEX_INSTALL_DIR.
    Path installDir = pathFinder.resolveEnvPath("CODEX_INSTALL_DIR");
    if (installDir != null) {
      ToolPathFinder.addIfRegularFile(candidates, installDir.resolve(CodexLocator.binaryName(os)));
    }

    if (os == OperatingSystem2.WINDOWS) {
      // Standalone installer location below the local application data directory.
      Path localAppData = pathFinder.getLocalAppData();
      if (localAppData != null) {
        ToolPathFinder.addIfRegularFile(
          candidates,
          localAppData
            .resolve("Programs/OpenAI/Codex/bin")
            .resolve("codex.exe")
        );
      }
    }
    else {
      // Standalone installer location in the home directory.
      if (pathFinder.getHomeDir() != null) {
        ToolPathFinder.addIfRegularFile(
          candidates,
          pathFinder.getHomeDir().resolve(".local/bin").resolve("codex")
        );
      }
    }

    // With no CODEX_HOME and home /home/u on Linux, the first path tried is
    // /home/u/.codex/packages/standalone/current/bin/codex.
    Path codexHome = CodexLocator.codexHome(pathFinder);
    if (codexHome != null) {
      // The current standalone release.
      ToolPathFinder.addIfRegularFile(
        candidates,
        codexHome.resolve("current/bin").resolve(CodexLocator.binaryName(os))
      );
      // The binary directly under current is a fallback for layouts without a bin subdirectory.
      ToolPathFinder.addIfRegularFile(
        candidates,
        codexHome.resolve("current").resolve(CodexLocator.binaryName(os))
      );
    }

    candidates.addAll(pathFinder.findInCommonLocations("codex"));

    return candidates;
  }

  /**
   * Uses CODEX_HOME if set, otherwise ~/.codex, and appends packages/standalone; returns null only
   * when neither a CODEX_HOME value nor a home directory is available.
   */
  private static @Nullable Path codexHome(@NotNull ToolPathFinder pathFinder) {
    Path codexHome = pathFinder.resolveEnvPath("CODEX_HOME");
    if (codexHome == null && pathFinder.getHomeDir() != null) {
      codexHome = pathFinder.getHomeDir().resolve(".codex");
    }

    return codexHome != null
      ? codexHome.resolve("packages/standalone")
      : null;
  }

  /**
   * Resolves the native binaries of the Codex npm package in the global npm directories.
   */
  private static @NotNull List nodePackageLocations(
    @NotNull ToolPathFinder pathFinder,
    @NotNull OperatingSystem2 os
  ) {
    List candidates = new ArrayList();
    String platform;

    // The npm platform name forms part of the native package name built below.
    switch (os) {
      case WINDOWS:
        platform = "win32";
        break;
      case MAC:
        platform = "darwin";
        break;
      case LINUX:
        platform = "linux";
        break;
      case UNSUPPORTED:
        throw new IllegalStateException(
          "Unsupported OS should already have been handled"
        );
      default:
        throw new MatchException(null, null);
    }

    for (Path globalDir : (List<Path>) pathFinder.getNpmGlobalDirs()) {
      Path packageDir = globalDir.resolve("@openai/codex");

      // Outside Windows the package's bin/codex.js script is also offered as a candidate.
      if (os != OperatingSystem2.WINDOWS) {
        ToolPathFinder.addIfRegularFile(candidates, packageDir.resolve("bin/codex.js"));
      }

      for (String triple : (List<String>) CodexLocator.platformTriples(os)) {
        // On Linux with triple aarch64-unknown-linux-musl this gives @openai/codex-linux-arm64,
        // and x86_64 gives @openai/codex-linux-x64.
        String packageName = "@openai/codex-" + platform + "-" +
          (triple.startsWith("aarch64") ? "arm64" : "x64");

        // Three bases are tried in order: nested under the main package's node_modules, as a
        // sibling in the global directory, and the main package itself.
        for (Path packageBase : List.of(
          packageDir.resolve("node_modules").resolve(packageName),
          globalDir.resolve(packageName),
          packageDir
        )) {
          // Each base offers vendor/<triple>/bin/<binary> and then vendor/<triple>/codex/<binary>,
          // which is up to twelve native paths per global directory plus the script.
          Path vendorDir = packageBase.resolve("vendor").resolve(triple);
          ToolPathFinder.addIfRegularFile(
            candidates,
            vendorDir.resolve("bin").resolve(CodexLocator.binaryName(os))
          );
          ToolPathFinder.addIfRegularFile(
            candidates,
            vendorDir.resolve("codex").resolve(CodexLocator.binaryName(os))
          );
        }
      }
    }

    return candidates;
  }

  /**
   * Lists standalone release installs, newest version first.
   */
  private static @NotNull List listReleaseInstalls(
    @NotNull ToolPathFinder pathFinder,
    @NotNull OperatingSystem2 os
  ) throws IOException {
    Path codexHome = CodexLocator.codexHome(pathFinder);
    // No Codex home or no releases directory means there are no release installs, not an error.
    if (codexHome == null) {
      return List.of();
    }

    Path releasesDir = codexHome.resolve("releases");
    if (!Files.isDirectory(releasesDir)) {
      return List.of();
    }

    List installs = new ArrayList();
    // Try-with-resources closes the directory stream; an IOException while listing reaches the
    // caller.
    try (DirectoryStream stream = Files.newDirectoryStream(releasesDir)) {
      for (Path releaseDir : (DirectoryStream<Path>) stream) {
        if (!Files.isDirectory(releaseDir)) {
          continue;
        }

        CodexInstall install = toReleaseInstall(releaseDir, os);
        if (install != null) {
          installs.add(install);
        }
      }
    }

    // Sorts by version in descending order through ColorOrder.compare; equal versions fall back to
    // descending directory name, so the order is deterministic.
    installs.sort((Comparator<CodexInstall>) (a, b) -> {
      int version = ColorOrder.compare(b.getVersion(), a.getVersion());
      if (version != 0) {
        return version;
      }

      return b.getName().compareTo(a.getName());
    });

    return installs;
  }

  private static @Nullable CodexInstall toReleaseInstall(
    @NotNull Path releaseDir,
    @NotNull OperatingSystem2 os
  ) {
    String releaseName = releaseDir.getFileName().toString();

    Iterator tripleIterator = CodexLocator.platformTriples(os).iterator();

    while (tripleIterator.hasNext()) {
      // On Linux, "1.2.3-x86_64-unknown-linux-musl" matches the first suffix and yields version
      // "1.2.3".
      String tripleSuffix = "-" + ((String) tripleIterator.next());

      if (!releaseName.endsWith(tripleSuffix)) {
        continue;
      }

      String version = releaseName.substring(
        0,
        releaseName.length() - tripleSuffix.length()
      );
      // A name made only of the suffix returns null at once instead of trying the next triple.
      if (version.isBlank()) {
        return null;
      }

      // Prefers bin/<binary> and falls back to the binary in the release root; neither being a
      // regular file means no install.
      Path binCandidate = releaseDir.resolve("bin").resolve(CodexLocator.binaryName(os));
      Path installPath = Files.isRegularFile(binCandidate)
        ? binCandidate
        : releaseDir.resolve(CodexLocator.binaryName(os));

      return Files.isRegularFile(installPath)
        ? new CodexInstall(installPath, version, releaseName)
        : null;
    }

    // Reached when no triple suffix matches, and always for UNSUPPORTED, whose triple list is
    // empty.
    return null;
  }

  private static @NotNull List platformTriples(@NotNull OperatingSystem2 os) {
    List triples;

    switch (os) {
      case WINDOWS:
        triples = CodexLocator.windowsTriples;
        break;
      case MAC:
        triples = CodexLocator.macTriples;
        break;
      case LINUX:
        triples = CodexLocator.linuxTriples;
        break;
      case UNSUPPORTED:
        // Unlike the other switches, UNSUPPORTED here gives an empty list rather than an
        // exception.
        triples = List.of();
        break;
      default:
        throw new MatchException(null, null);
    }

    return triples;
  }

  private static @NotNull String binaryName(@NotNull OperatingSystem2 os) {
    return os == OperatingSystem2.WINDOWS
      ? "codex.exe"
      : "codex";
  }

  private static @Nullable Path systemPropertyPath(@NotNull String key) {
    // A missing or blank property, or a value Path.of rejects, gives null instead of an exception,
    // so the search continues without a home directory.
    String value = Strings.trimToNull(System.getProperty(key));
    if (value == null) {
      return null;
    }

    try {
      return Path.of(value);
    }
    catch (InvalidPathException e) {
      return null;
    }
  }
}
