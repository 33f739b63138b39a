/*
 * Guards repository access: each run call requires the thread that the guard was created for and
 * reports use after markClosed. markClosed records a stack trace at closing time. The first run
 * after that throws a ConsistencyException with that trace attached, and later runs pass without a
 * report.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

class ThreadCheckedRepository implements AccessGuard {
    private final boolean open;
    @NotNull
    private final Path repoPath;
    @NotNull
    private final Thread ownerThread;
    private final Exception creationTrace;
    private boolean closed;
    private Exception closeTrace;
    private boolean closeReported;

    ThreadCheckedRepository(@NotNull Path repoPath, @NotNull Thread ownerThread) {

        this.open = true;
        this.repoPath = repoPath;
        this.ownerThread = ownerThread;
        this.creationTrace = new Exception();
    }

    @Override
    public final void run() {
        if (!this.open) {
            return;
        }
        // The thread is checked before the closed state, so a call from another thread throws
        // BootstrapException even after closing.
        this.checkThread();
        // The access after closing is reported only once.
        if (this.closed && !this.closeReported) {
            this.closeReported = true;
            throw new ConsistencyException("closed", this.closeTrace);
        }
    }

    void markClosed() {
        // Repeated calls keep the trace of the first close.
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.closeTrace = new Exception();
    }

    private void checkThread() {
        Thread thisThread = Thread.currentThread();
        if (this.ownerThread != thisThread) {
            throw new BootstrapException("CgJRepository " + this.repoPath
                    + " was created in thread '" + this.ownerThread
                    + "' but is now accessed in thread '" + thisThread + "'");
        }
    }
}
