package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A background thread that does not keep the program alive.
 */
public abstract class WorkerThread extends Thread {
    protected WorkerThread(@NotNull String name) {
        super(name);
        setDaemon(true);
    }

    @Override
    public final void run() {
        work();
    }

    protected abstract void work();
}
