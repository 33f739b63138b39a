package norterex;

/** What a conversation view shows. */
public enum ContentState {
    EMPTY,
    LOADING,
    UNAVAILABLE,
    COMPOSE,
    LIVE,
    STORED
}
