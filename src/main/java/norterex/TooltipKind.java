package norterex;

/**
 * How a tooltip's text is shown (the overlap column writes plain tooltips).
 */
enum TooltipKind {
    tooltip
}
