package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/** Actions that work in the merge editor's panes by their key strokes (e.g. the window's Save). */
@FunctionalInterface
public interface ActionSource {
    @NotNull
    List<Action2> getActions();
}
