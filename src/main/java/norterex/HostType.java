package norterex;

/** The kind of hosting provider a repository's pull requests come from. */
enum HostType {
    github
}
