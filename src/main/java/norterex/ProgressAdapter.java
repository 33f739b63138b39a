/*
 * Exposes an Action3 as a ClosableProgress by forwarding progress values and text to it; closing
 * does nothing, so the action stays usable afterwards.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class ProgressAdapter implements ClosableProgress {
    final Action3 delegate;

    ProgressAdapter(CommitGraphController repository, Action3 action) {
        delegate = action;
    }

    @Override
    public void close() {
        // noop
    }

    @Override
    public void setProgress(long current, long max) {
        delegate.setProgress(current, max);
    }

    @Override
    public void setText(@Nullable String text) {
        delegate.setText(text);
    }
}
