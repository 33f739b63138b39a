package norterex;

/** The log view's access to the repository's working tree: when enabled, the view reveals commits and shows the working-tree row as its mode says. */
public interface RepositoryAccess extends WorkingTreeModeConfig {
    boolean isEnabled();
}
