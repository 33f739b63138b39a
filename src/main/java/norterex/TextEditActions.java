package norterex;

/** The editing operations of an editable text. */
public interface TextEditActions {
    void cut();

    void paste();

    /** Replaces the selection. */
    void insertText(String text);

    void replaceText(int start, int length, String replacement);

    int getTabWidth();
}
