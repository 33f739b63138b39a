package norterex;

import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Runs external-tool scripts: a command line, optionally the script file it runs, in an environment; closed when done. */
public interface ScriptSupport extends AutoCloseable {
    void run(@NotNull List<String> args, @Nullable Path scriptPath, @NotNull ScriptEnvironment scriptEnvironment);

    @Override
    void close();
}
