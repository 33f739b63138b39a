package norterex;

/** Makes the place a view shows its status title in (a window's title, a tab's). */
@FunctionalInterface
interface StatusSinkFactory {
    StatusSink create(String id, String title);
}
