package norterex;

/** The changes view's count of the shown file's changes. */
interface SummaryBar {
    void init();

    void update(int added, int removed, int changed);
}
