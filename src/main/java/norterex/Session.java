package norterex;

/** A session a window's commands run in (AppContext.createSession); nothing reads one yet, so it holds nothing. */
public final class Session {
}
