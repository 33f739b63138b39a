package norterex;

/** When a pull updates the submodules: always, also those whose recorded commit the pull did not change. */
public enum SubmoduleMode {
    always
}
