package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Where the system's own SSH client is installed. */
public final class SshPaths {
    private SshPaths() {
    }

    /** The system's ssh executable: Windows' OpenSSH in System32, else /usr/bin/ssh. */
    @NotNull
    public static Path getSystemSshPath() {
        if (Platform.isWindows()) {
            final String systemRoot = System.getenv("SystemRoot");
            return Path.of(systemRoot != null ? systemRoot : "C:\\Windows", "System32", "OpenSSH", "ssh.exe");
        }
        return Path.of("/usr/bin/ssh");
    }
}
