package norterex;

/**
 * The repository's own settings, kept with its model.
 */
public class RepoSettings {
}
