package norterex;

/** How a path spec matches: the path itself only. */
enum PathSpecKind {
    EXACT
}
