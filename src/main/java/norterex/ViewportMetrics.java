package norterex;

/** The text metrics both editors of a changes view share: the tab width in characters and the vertical offset of the text in pixels. */
record ViewportMetrics(int tabWidth, int verticalOffset) {
}
