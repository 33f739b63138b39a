package norterex;

import java.util.function.IntConsumer;

/** The answer to a dialog: {@link #run()} when a choice was made, {@link #onCancel()} when it was cancelled. */
abstract class Task implements IntConsumer {

  public void handleOption(int option) {
    if (option == CANCEL) {
      onCancel();
      return;
    }
    try {
      run();
    } catch (RepositoryException e) {
      ErrorReporter.report(e);
    }
  }

  @Override
  public final void accept(int option) {
    handleOption(option);
  }

  /** A task that does nothing (a worker with nothing to do). */
  static final Task NONE = new Task() {
  };

  /** The option of a dialog closed without a choice. */
  static final int CANCEL = -1;

  protected void run() throws RepositoryException {
  }

  protected void onCancel() {
  }
}
