package norterex;

/** Told how many blocks a comparison found, once it has run. */
interface DiffCountListener {
    void countsChanged(int added, int removed, int changed);
}
