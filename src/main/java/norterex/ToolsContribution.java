package norterex;

/** The items of the configured external tools that a window's Tools menu shows. */
@FunctionalInterface
public interface ToolsContribution extends Action {
}
