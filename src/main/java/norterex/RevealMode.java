package norterex;

/** How revealing a commit changes the graph's selection: replace it, or extend it by the revealed commit. */
public enum RevealMode {
    SET,
    EXTEND
}
