package norterex;

/** Where a text is shown: as a control's label or as a hint in an empty view. */
enum TextKind {
    label,
    hint
}
