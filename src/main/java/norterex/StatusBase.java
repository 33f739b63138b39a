package norterex;

/** The common type of a log view's status listeners (StatusListener); its callers use no member of it. */
public interface StatusBase {
}
