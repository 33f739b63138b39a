package norterex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Splits a progress into equal steps: the progress of one step shows as its share of the whole. */
public final class ProgressSplitter {
    private ProgressSplitter() {
    }

    /** The progress of a part that runs from {@code from} to {@code to} of {@code total}. */
    @NotNull
    public static Action3 split(@NotNull Action3 progress, long from, long to, long total) {
        return new Action3() {
            @Override
            public void setText(@Nullable String text) {
                progress.setText(text);
            }

            @Override
            public void setProgress(long current, long max) {
                if (max > 0) {
                    progress.setProgress(from * max + (to - from) * Math.min(current, max), total * max);
                }
            }
        };
    }

    /** The progress of step {@code index} (from 0) of {@code count} steps. */
    @NotNull
    public static Action3 split(@NotNull Action3 progress, long index, long count) {
        return new Action3() {
            @Override
            public void setText(@Nullable String text) {
                progress.setText(text);
            }

            @Override
            public void setProgress(long current, long max) {
                if (max > 0) {
                    progress.setProgress(index * max + Math.min(current, max), count * max);
                }
            }
        };
    }
}
