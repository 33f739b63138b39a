package norterex;

/** Which pull requests the "My History" branch list shows. */
enum ShowMode {
    MINE,
    MINE_AND_UNASSIGNED,
    ALL,
    NONE
}
