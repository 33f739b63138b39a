/*
 * Fires a state change on every tree selection change and returns the selected node cast to
 * Collectable.
 */
package norterex;

public class SelectionModel extends StateModel {
    private final RepositoryContext tree;
    private boolean enabled = true;

    public SelectionModel(RepositoryContext tree) {
        this.tree = tree;
        tree.addSelectionListener(this::fireStateChanged);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public Collectable getSelectedNode() {
        return (Collectable)this.tree.getSelectedNode();
    }
}
