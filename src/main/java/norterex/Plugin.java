package norterex;

/** A row an extension adds to a refs list (RefSnapshot keeps the selected ones apart from refs, stashes and remotes). */
public interface Plugin {
}
