package norterex;

import org.jetbrains.annotations.NotNull;

/** Validates the value of an input field. */
public interface EditorChecker {
    void checkEditor(@NotNull CheckedEditor editor) throws ValidationException;
}
