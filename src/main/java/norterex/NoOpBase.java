package norterex;

/** The base of listeners that ignore what they are told (NoOpStatusListener). */
public class NoOpBase implements StatusBase {
}
