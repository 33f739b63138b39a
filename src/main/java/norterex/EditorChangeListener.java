package norterex;

import org.jetbrains.annotations.NotNull;

/** Told when an editor's content or its choice to save changes. */
interface EditorChangeListener {
    void editorChanged(@NotNull EditorChange change);
}
