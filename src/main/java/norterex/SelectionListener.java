package norterex;

import org.jetbrains.annotations.Nullable;

/** Told which repository a log view shows after each graph it installs (null when it shows none). */
@FunctionalInterface
public interface SelectionListener {
    void onSelectionChanged(@Nullable RootSelection selection);
}
