package norterex;

import java.util.IdentityHashMap;

/**
 * The open repositories, by identity, with the trace of where each was opened.
 */
final class TrackingMap extends IdentityHashMap<Object, Object> {
}
