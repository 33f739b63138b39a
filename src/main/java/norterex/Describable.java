package norterex;

/** Something with a text to show for it. */
public interface Describable {
    String getDescription();
}
