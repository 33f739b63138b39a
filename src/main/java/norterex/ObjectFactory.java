package norterex;

/** Makes the object its holder asks for each time it is needed (a setting read anew, e.g. the git executable). */
@FunctionalInterface
public interface ObjectFactory {
    Object createObject();
}
