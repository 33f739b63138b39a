package norterex;

import org.jetbrains.annotations.NotNull;

/** What a changes view reads the shown files' settings from: the file types (which language a file has). */
public interface DiffContext {
    @NotNull
    TreeState getLanguages();
}
