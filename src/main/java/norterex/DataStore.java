package norterex;

/** The application's store of data handed to a window's commands (AppContext.getStore); nothing is stored in it yet. */
public final class DataStore {
}
