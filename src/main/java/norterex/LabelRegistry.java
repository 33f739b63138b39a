package norterex;

import org.jetbrains.annotations.NotNull;

/** Takes the labels of action ids. */
public interface LabelRegistry {
    void add(@NotNull Event2 id, @NotNull String label);
}
