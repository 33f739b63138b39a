package norterex;

/**
 * The label measures of a painting layout: the widest one ref label may be, and the width after
 * which a row's remaining ref labels are summed up in one "n refs" label.
 */
final class RenderData {
    final int labelWidth = 150;
    final int labelsWidth = 400;
}
