package norterex;

/** A range of token indexes; the end is exclusive. */
record IndexRange(int start, int end) {
    int getStart() {
        return start;
    }

    int getEnd() {
        return end;
    }
}
