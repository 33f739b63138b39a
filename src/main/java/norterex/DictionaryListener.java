package norterex;

/** Hears that words were added to the spell check's dictionary, so that marked words are checked again. */
interface DictionaryListener {
    void dictionaryChanged();
}
