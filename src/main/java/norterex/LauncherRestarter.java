package norterex;

import java.nio.file.Files;
import java.nio.file.Path;

import com.miratra.norterex.AppContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The program's restarter: on Linux and other Unix systems it starts the installation's launcher script "bin/norterex.sh". */
public final class LauncherRestarter extends Restarter {
    static final String LAUNCHER = "bin/norterex.sh";

    public LauncherRestarter(@NotNull AppContext appContext, @Nullable RestartHandler restartHandler, int checkPort) {
        super(appContext, restartHandler, checkPort);
    }

    @Nullable
    @Override
    protected Path findLauncher(@NotNull Path appRoot) {
        final Path launcher = appRoot.resolve(LAUNCHER);
        return Files.isRegularFile(launcher) && Files.isExecutable(launcher) ? launcher : null;
    }
}
