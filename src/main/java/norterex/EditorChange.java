package norterex;

import org.jetbrains.annotations.NotNull;

/** A change of an editor whose content may be saved: the section of the save dialog it belongs to. */
record EditorChange(@NotNull SaveSection section) {
}
