package norterex;

/** Told of a line inserted into or deleted from the changes view's text. */
interface LineListener {
    void onInsert(int line);

    void onDelete(int line);
}
