package norterex;

/** What a composite row's change is: a copy of its file, else a rename. */
interface RowChangeInfo {
    boolean isCopy();
}
