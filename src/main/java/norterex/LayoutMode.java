package norterex;

/** How the merge editor arranges its panes; SPLIT: ours, result and theirs side by side. */
public enum LayoutMode {
    SPLIT
}
