/*
 * Watches a cancel token on a daemon thread, checking about every 100 ms. The first time
 * cancellation is seen it calls reset on the output sink and exits. stop sets a flag under the
 * same lock and wakes the thread, which then ends without resetting.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Polls the stop condition and resets the runner once a stop is requested.
 */
final class StopWatcher implements Runnable {
  private final @NotNull OutputSink runner;
  private final @NotNull CancelToken stopCondition;
  private final @NotNull Object lock;
  private boolean stopped;

  StopWatcher(@NotNull OutputSink runner, @NotNull CancelToken stopCondition) {
    this.lock = new Object();
    this.runner = runner;
    this.stopCondition = stopCondition;
  }

  @Override
  public void run() {
    synchronized (lock) {
      while (!stopped) {
        if (stopCondition.isCancelled()) {
          runner.reset();
          return;
        }
        try {
          // wait releases the lock while sleeping, which lets stop enter and wake the loop at once
          // instead of after the timeout.
          lock.wait(100L);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  final void start() {
    Thread thread = new Thread(this, "SgAgentRunnerStopWatcher");
    thread.setDaemon(true);
    thread.start();
  }

  final void stop() {
    synchronized (lock) {
      stopped = true;
      lock.notifyAll();
    }
  }
}
