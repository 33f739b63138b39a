package norterex;

import org.jetbrains.annotations.NotNull;

/** Puts a tab's items into its header's menu each time the menu shows. */
@FunctionalInterface
interface ToolbarContributor {
    void contribute(@NotNull ActionSink menu);
}
