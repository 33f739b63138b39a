package norterex;

/** An entry of a settings form whose input a {@link CheckingEditor} checks (an {@link EditorRegistry} keeps the pairs). */
public interface FieldEditor {
}
