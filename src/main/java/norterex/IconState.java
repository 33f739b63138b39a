package norterex;

/**
 * State of an icon.
 */
public enum IconState {
  NONE,
  ACTIVE,
  STALE,
  UNREAD_SUCCESS,
  FAILED
}
