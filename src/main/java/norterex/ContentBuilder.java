package norterex;

import org.jetbrains.annotations.NotNull;

/** Fills a log view's bar (its tool bar buttons and its options menu) when the bar's holder is given it. */
@FunctionalInterface
public interface ContentBuilder {
    void build(@NotNull LayoutHolder bar);
}
