package norterex;

/** The look a markup text is shown in. */
enum MarkupStyle {
    /** A label's: the control's own font and colour, bold where the markup says. */
    label
}
