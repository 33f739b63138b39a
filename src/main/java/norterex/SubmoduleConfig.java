package norterex;

/** Whether a submodule update also goes into the submodules' own submodules. */
public record SubmoduleConfig(boolean recursive) {
}
