package norterex;

/** An input field whose value an {@link EditorChecker} validates. */
public interface CheckedEditor {
}
