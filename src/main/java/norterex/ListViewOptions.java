package norterex;

/** How a list view shows its rows: the height a row gets beyond its text, in pixels. */
record ListViewOptions(int rowPadding) {
    ListViewOptions() {
        this(4);
    }
}
