package norterex;

/** What a {@link ColumnRenderer} shows: TEXT columns show the text of their rows only, without a decoration. */
enum ColumnStyle {
    TEXT
}
