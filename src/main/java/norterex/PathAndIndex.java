package norterex;

/** A path read from a NUL-separated text and the index after it. */
record PathAndIndex(String path, int nextIndex) {
}
