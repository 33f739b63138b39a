/*
 * Gives a view task priority 1 when its panel's name is in a fixed set of panel names, and -1
 * otherwise.
 */
package norterex;

import java.util.Set;

class NamedViewTask extends BaseViewTask {
    final PanelSource panelSource;
    private final Set panelNames = Joiner.toSet("graph", new String[]{"branches", "comments", "details"});
    NamedViewTask(NamedViewOwner owner, Runnable r, PanelSource panelSource) {
        this.panelSource = panelSource;
        super(r);
    }
    @Override
    public int priority() {
        String name = panelSource.getName();
        // Any name outside the set, null included, gives -1.
        return (panelNames.contains(name)) ? 1 : -1;
    }
}
