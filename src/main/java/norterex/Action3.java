package norterex;

import org.jetbrains.annotations.Nullable;

/** Shows the progress of a running operation: what it does and how far it is. */
public interface Action3 {
    /** Shows nothing. */
    Action3 NONE = new Action3() {
        @Override
        public void setText(@Nullable String text) {
        }

        @Override
        public void setProgress(long current, long max) {
        }
    };

    void setText(@Nullable String text);

    void setProgress(long current, long max);
}
