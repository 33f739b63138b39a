package norterex;

import org.jetbrains.annotations.NotNull;

/** Fills a menu with its actions each time the menu is about to show. */
@FunctionalInterface
public interface Action {
    void fillMenu(@NotNull ActionSink sink);
}
