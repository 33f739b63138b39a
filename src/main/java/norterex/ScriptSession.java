package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/** Where script runners come from: attaches a runner to the scripts below a root folder. */
public interface ScriptSession {
    ScriptRunner attach(@NotNull Path scriptsRoot, ScriptOptions options, boolean hasNoDaemonSupport);
}
