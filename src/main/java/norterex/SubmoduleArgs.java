package norterex;

/** How a pull updates the submodules to the commits the superproject now records (git submodule update's modes). */
public enum SubmoduleArgs {
    checkout,
    rebase,
    merge
}
