package norterex;

/** The size of a change arrow drawn in a marker box. */
record ArrowSize(int width, int height) {
}
