package norterex;

/** A side panel of the changes view, bound to one model. */
public interface Configurable {
}
