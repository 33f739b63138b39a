/*
 * Keeps a Presets drop-down button and a separate menu action in step with the agent config
 * currently shown. update enables both only for an editable status and refills the menu with
 * steering items bound to that status and callback. It also sets the button's text and tooltip
 * from the config.
 */
package norterex;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PresetsSelector {

    @NotNull
    private final Action_Presets presetsMenu;
    @NotNull
    private final Button presetsButton;
    @NotNull
    private final Action2 menuItem;

    PresetsSelector(@NotNull Composite parent, @NotNull Action2 menuItem) {
        this.presetsMenu = new Action_Presets("Presets");
        this.menuItem = menuItem;
        // The action stays disabled until update sees an editable status.
        menuItem.setEnabled(false);
        this.presetsButton = presetsMenu.createButton(parent);
    }

    @NotNull
    Control getControl() {
        return this.presetsButton;
    }

    void update(@Nullable AgentConfig status, @NotNull Consumer onSelected) {
        AgentRef selectedRef = status != null ? status.getAgent() : null;
        boolean steeringEnabled = status != null && status.isEditable();
        this.menuItem.setEnabled(steeringEnabled);

        // The filler captures this status and callback, so each update call replaces what the menu
        // will offer.
        this.presetsMenu.setMenuFiller((Action) menu -> PromptMenus.addSteeringMenuItems(menu, status, onSelected, this.menuItem));
        this.presetsMenu.setEnabled(steeringEnabled);
        this.presetsMenu.setText(UiText.escape(AgentLabels.presetLabel(status)));
        // No tooltip is shown without a status that has an agent.
        this.presetsButton.setToolTipText(status != null && selectedRef != null ? AgentLabels.configSummary(status) : null);
    }

    void setStyle(@NotNull Mnemonics settings) {
        this.presetsMenu.setSettings(settings);
    }
}
