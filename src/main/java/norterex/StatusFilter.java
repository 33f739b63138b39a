package norterex;

/** Which submodule changes a work-tree status leaves out, as git's {@code --ignore-submodules=<when>} names them. */
public enum StatusFilter {
    /** Changes inside a submodule's work tree don't count; a submodule at another commit does. */
    DIRTY
}
