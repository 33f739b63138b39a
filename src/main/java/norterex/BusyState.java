package norterex;

/** Whether a window still has work running. */
public enum BusyState {
    idle,
    busy
}
