package norterex;

/** The rules a CommandTask applies to the refs it handles: the standard ones. */
enum RefRules {
    STANDARD
}
