/*
 * Menu action that flips the hosting-provider flag in the owner host's commit view settings and
 * then opens the preferences page named "settings.preferences".
 */
package norterex;

class ToggleHostingProviderAction extends Action2 {
    final BranchMenuBuilder menu;
    ToggleHostingProviderAction(BranchMenuBuilder menu, String title) {
        this.menu = menu;
        super(title);
    }
    @Override
    protected void execute() {
        CommitViewSettings settings = menu.owner.host.getCommitViewSettings();
        boolean enabled = settings.isEnableHostingProvider();
        // The new value is written before the preferences page opens, so the page shows the new
        // state.
        settings.setEnableHostingProvider(!enabled);
        menu.owner.host.getPreferences().notifyChanged("settings.preferences");
    }
}
