package norterex;

/**
 * A gate that threads wait at until it is opened.
 */
public final class RefreshGate {
    private boolean open;

    public RefreshGate(boolean open) {
        this.open = open;
    }

    public synchronized void open() {
        open = true;
        notifyAll();
    }

    /** Waits until the gate is open. */
    public synchronized void await() {
        boolean interrupted = false;
        while (!open) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized boolean isIdle() {
        return open;
    }

    /** Waits until the gate is open and closes it behind; {@link #leave()} opens it again. */
    public synchronized void enter() {
        await();
        open = false;
    }

    public void leave() {
        open();
    }
}
