/*
 * Builds the context menu of the branches view. Nothing is added unless the selected node has a
 * conversation, a selection is given and the owner has a menu handler. The owner's handler then
 * fills the menu for that conversation and panel, a separator follows, and a debug setting can add
 * an action that toggles the hosting-provider integration.
 */
package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BranchMenuBuilder extends MenuBuilderBase {
    final NamedViewOwner owner;
    final MenuNode selectedNode;
    BranchMenuBuilder(NamedViewOwner owner, boolean expanded, MenuNode treeNode, ToolConfig toolConfig, GitContext context, ActionRegistry registry, MergeHandler mergeHandler, MenuNode selectedNode) {
        this.owner = owner;
        this.selectedNode = selectedNode;
        super(expanded, treeNode, toolConfig, context, registry, mergeHandler);
    }
    @Override
    protected void populateMenu(@Nullable List selection, @NotNull ActionSink menu) {
        ConversationRef conversation = selectedNode.getConversation();
        // Any missing input leaves the menu empty, without even a separator.
        if (conversation == null || selection == null || owner.menuHandler == null) {
            return;
        }
        owner.menuHandler.buildMenu(MenuUtils.forConversation(conversation), selection, menu, owner.panelSource);
        menu.addSeparator();
        // The toggle entry appears only when this debug setting is true; it defaults to false.
        if (Settings.getBoolean("debug.showToggleHostingProviderIntegrationInBranchesView", false)) {
            menu.add(new ToggleHostingProviderAction(this, "Toggle Hosting Provider Integration"));
        }
    }
}
