package norterex;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** The form entries of a settings page with the checkers of their input, asked in the order they were registered. */
public final class EditorRegistry {
    private final Map<FieldEditor, CheckingEditor> checkers = new LinkedHashMap<>();

    public void registerCheckingEditor(@NotNull FieldEditor editor, @NotNull CheckingEditor checker) {
        checkers.put(editor, checker);
    }

    /** Checks every registered entry; the first that is not valid throws. */
    public void checkAll() throws ValidationException {
        for (Map.Entry<FieldEditor, CheckingEditor> entry : checkers.entrySet()) {
            entry.getValue().checkEditor(entry.getKey());
        }
    }
}
