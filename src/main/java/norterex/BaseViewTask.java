package norterex;

import org.jetbrains.annotations.NotNull;

/** A piece of work for a view, run in the order of its priority (higher first; 0 by default). */
abstract class BaseViewTask implements Runnable {
    @NotNull
    private final Runnable work;

    protected BaseViewTask(@NotNull Runnable work) {
        this.work = work;
    }

    public int priority() {
        return 0;
    }

    @Override
    public void run() {
        work.run();
    }
}
