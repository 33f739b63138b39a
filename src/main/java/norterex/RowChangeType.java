package norterex;

/** What a row of a compared text is, as ColorProviderBase colours it: a matched (moved or found) line, or a changed one. */
public enum RowChangeType {
    /** Matched with a similar line elsewhere. */
    MatchSimilarity,
    /** Matched with the line in the same place. */
    MatchInPlace,
    /** The line where the matched text came into being. */
    MatchCreation,
    ChangeModified,
    ChangeAdded,
    ChangeRemoved
}
