package norterex;

/** Something shown to the user under a name. */
public interface DisplayNameProvider {
    String getDisplayName();
}
