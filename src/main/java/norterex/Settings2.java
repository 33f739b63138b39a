package norterex;

/** The text editor settings the diff and merge panes are built with; they only hand it on. */
public class Settings2 {
}
