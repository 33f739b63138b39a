/*
 * Names the available view kinds; each label equals its constant's name, and toString returns that
 * label.
 */
package norterex;

public enum ViewType {
    wt("wt"),
    history("history"),
    refs("refs"),
    stashes("stashes"),
    reflog("reflog"),
    agentCompact("agentCompact"),
    agentFull("agentFull");

    private final String label;

    ViewType(final String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }
}
