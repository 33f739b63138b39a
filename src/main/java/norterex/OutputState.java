/*
 * Lifecycle state of a SessionSelection; LOADING_STORED gates the stored-load callbacks.
 */
package norterex;

/**
 * State of a {@link SessionSelection}.
 */
	enum OutputState {
		EMPTY,
		COMPOSE,
		LOADING_STORED,
		LIVE,
		STORED,
		UNAVAILABLE
	}
