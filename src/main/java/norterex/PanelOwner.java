package norterex;

import org.jetbrains.annotations.NotNull;

/** The window part a merge panel shows in; binds the panel as its current one (on creation and reset). */
public interface PanelOwner {
    void bind(@NotNull AbstractMergePanel panel);
}
