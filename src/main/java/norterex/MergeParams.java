package norterex;

/** How a commit rewrite treats merge commits above the edited commit: kept with their other parents, or refused (no params: kept). */
public record MergeParams(boolean keepMerges) {
}
