package norterex;

/** Work an action hands on to. */
@FunctionalInterface
interface Callback {
    void invoke();
}
