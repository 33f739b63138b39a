package norterex;

/** How a feature branch is rebased onto its base: interactively, keeping its merges. */
public record RebaseOptions(boolean interactive, boolean preserveMerges) {
    public static final RebaseOptions DEFAULT = new RebaseOptions(false, false);
}
