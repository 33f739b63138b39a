package norterex;

/** How deep a scan goes below the folder it starts at. */
enum ScanMode {
    RECURSIVE
}
