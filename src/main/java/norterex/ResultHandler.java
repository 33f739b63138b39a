package norterex;

/** Gets the result a DialogKind is closed with. */
public interface ResultHandler {
    void handle(int result);
}
