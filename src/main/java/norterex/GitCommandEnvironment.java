/*
 * Gives each git command a numbered environment and writes the helper scripts that git starts.
 * Each instance takes the next id from a shared counter starting at 1. getEnvironment builds a new
 * map on each call and passes the id as text to the subclass's fillEnvironment;
 * fillBaseEnvironment adds the application's pipe port and the same id. Subclasses may add git
 * config, wrap the cancel token, report an askpass cancel and clean up on close; the base versions
 * change nothing. The script writers share one temporary directory, created on first use, under
 * the class lock.
 */
package norterex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.miratra.norterex.AppContext;
import com.miratra.norterex.transport.ssh.SgSshAskPasswordMain;
import com.miratra.norterex.transport.ssh.SgSshMain;

import org.jetbrains.annotations.NotNull;

/**
 * The environment of one git command: it tells the helper programs git starts (the SSH relay, the askpass prompt)
 * the application's port and the id under which the application knows this command.
 */
public abstract class GitCommandEnvironment {
    /**
     * Static and atomic, so ids are distinct across all instances and threads of the process.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static Path scriptDirectory;

    private final long id = NEXT_ID.getAndIncrement();

    public long getId() {
        return id;
    }

    @NotNull
    public Map<String, String> getEnvironment() {
        Map<String, String> environment = new HashMap<>();
        // The id doubles as the askpass id handed to the subclass.
        fillEnvironment(String.valueOf(id), environment);
        return environment;
    }

    protected abstract void fillEnvironment(String askPassId, @NotNull Map<String, String> environment);

    protected void fillBaseEnvironment(@NotNull AppContext appContext, @NotNull Map<String, String> environment) {
        environment.put(HelperMain.PORT_ENV, String.valueOf(appContext.getPipePort()));
        environment.put("norterex_intern_sshId", String.valueOf(id));
    }

    public void fillConfig(@NotNull Map<String, Object> config) {
    }

    @NotNull
    public CancelToken wrapCancelToken(@NotNull CancelToken cancelToken) {
        return cancelToken;
    }

    public boolean isAskPassCancelled() {
        return false;
    }

    /**
     * Final, so every close reaches onClose, the hook that subclasses override.
     */
    public final void close(@NotNull CommandContext context) {
        onClose(context);
    }

    protected void onClose(@NotNull CommandContext context) {
    }

    /** A script that starts the helper program of that name ("ssh-askpass") with this program's Java. */
    @NotNull
    protected static String getScriptPath(@NotNull String name, @NotNull AppContext appContext) {
        return writeScript(name, SgSshAskPasswordMain.class);
    }

    /** A command for GIT_SSH that runs the internal SSH relay; "plink" gets plink's name so that git passes plink's arguments. */
    @NotNull
    public static String getWrapperCommand(@NotNull String name) {
        return writeScript(name, SgSshMain.class);
    }

    @NotNull
    private static synchronized String writeScript(@NotNull String name, @NotNull Class<?> mainClass) {
        try {
            if (scriptDirectory == null) {
                scriptDirectory = Files.createTempDirectory("norterex-helpers");
            }
            // Each class path entry is made absolute because the script runs in git's working
            // directory, where relative entries would not resolve.
            String classPath = Stream.of(System.getProperty("java.class.path").split(java.io.File.pathSeparator))
                    .map(entry -> Paths.get(entry).toAbsolutePath().toString())
                    .collect(Collectors.joining(java.io.File.pathSeparator));
            String java = Paths.get(System.getProperty("java.home"), "bin", Platform.isWindows() ? "java.exe" : "java").toString();
            Path script;
            String text;
            // On Windows a .cmd file passes %* on. Elsewhere a sh script uses exec with "$@", so
            // Java replaces the shell and gets the arguments unchanged.
            if (Platform.isWindows()) {
                script = scriptDirectory.resolve(name + ".cmd");
                text = "@echo off\r\n\"" + java + "\" -cp \"" + classPath + "\" " + mainClass.getName() + " %*\r\n";
            } else {
                script = scriptDirectory.resolve(name);
                text = "#!/bin/sh\nexec \"" + java + "\" -cp \"" + classPath + "\" " + mainClass.getName() + " \"$@\"\n";
            }
            // A script of a given name is written once; later calls return the existing file's
            // path without rewriting it.
            if (!Files.exists(script)) {
                Files.writeString(script, text, StandardCharsets.UTF_8);
                if (!Platform.isWindows()) {
                    // Only the owner may read, write or run the script; without the execute bit
                    // git could not start it.
                    Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
                }
            }
            return script.toString();
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
