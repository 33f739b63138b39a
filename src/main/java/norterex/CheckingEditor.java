package norterex;

import org.jetbrains.annotations.NotNull;

/** Checks the input of the form entries it is registered for. */
public interface CheckingEditor {
    /** Throws with the message to show when the entry's input is not valid. */
    void checkEditor(@NotNull FieldEditor editor) throws ValidationException;
}
