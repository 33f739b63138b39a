package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/** The input fields of a dialog with the checker of each; the input is valid when every check passes. */
public final class EditorCheckRegistry {
    private final List<CheckedEditor> editors = new ArrayList<>();
    private final List<EditorChecker> checkers = new ArrayList<>();

    public void registerCheckingEditor(@NotNull CheckedEditor editor, @NotNull EditorChecker checker) {
        editors.add(editor);
        checkers.add(checker);
    }

    boolean isValid() {
        for (int i = 0; i < editors.size(); i++) {
            try {
                checkers.get(i).checkEditor(editors.get(i));
            } catch (ValidationException e) {
                return false;
            }
        }
        return true;
    }
}
