package norterex;

/** The state of a checked-out submodule's work tree as its parent's working tree shows it. */
enum SubmoduleStatus {
    CLEAN,
    MODIFIED;

    boolean isModified() {
        return this == MODIFIED;
    }
}
