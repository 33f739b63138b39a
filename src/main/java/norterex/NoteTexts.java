package norterex;

/** The labels of the Git-notes actions. */
final class NoteTexts {
    static final String ADD_NOTE = LabelFormat.format("Add Note");

    private NoteTexts() {
    }
}
