package norterex;

/** What a repository tab opens for while its repository is not there yet: it is being initialized or cloned. */
public enum OpenKind {
    initing,
    cloning
}
