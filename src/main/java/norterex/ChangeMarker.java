package norterex;

/**
 * An annotation shown as an extra line below a line of the changes view: the values of
 * {@link ExtraData}'s maps. Clicking it hands it to the view's {@link ModelPainter}.
 */
public interface ChangeMarker {
}
