package norterex;

/** How the merge editor arranges its panes; SPLIT: ours, result and theirs side by side; STACKED: over each other. */
public enum LayoutMode {
    SPLIT,
    STACKED
}
