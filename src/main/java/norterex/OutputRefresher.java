/*
 * Refreshes the output panel's text view through its host on the schedule that RefreshTask drives,
 * doing nothing while the view doesn't exist or has been disposed.
 */
package norterex;

class OutputRefresher extends RefreshTask {
    final OutputHost owner;
    final OutputPanel panel;

    OutputRefresher(OutputPanel panel, int refreshInterval, boolean paused, boolean disposed, OutputHost owner) {
        super(refreshInterval, paused, disposed);
        this.panel = panel;
        this.owner = owner;
    }

    @Override
    protected void refreshText() {
        // The view is null before the window's contents are created and disposed once the window
        // closes; either way there is nothing to update.
        if (panel.textView == null || panel.textView.isDisposed()) {
            return;
        }

        owner.updateText(panel.textView);
    }
}
