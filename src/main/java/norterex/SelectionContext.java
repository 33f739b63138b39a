package norterex;

import org.jetbrains.annotations.NotNull;

/** Where a selection action reads what it runs on: a selection that tells when it changes. */
public interface SelectionContext {
    void addChangeListener(@NotNull Runnable listener);
}
