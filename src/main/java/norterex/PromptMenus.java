/*
 * Fills the menus used by the agent prompt controls. One method lists the agent's presets, checks
 * the current one and appends a settings item. The other lists steering overrides, recent history
 * prompts capped by a property, and saved reply prompts, with separators only between groups that
 * are present. It ends with an item to save or remove the current prompt.
 */
package norterex;

import com.miratra.q.core.prop.PropDescBase;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PromptMenus
{
    /**
     * Supplies the cap on history entries shown, which is limited to 1 to 100 with a default of
     * 10.
     */
    private static final PropDescBase STEERING_HISTORY_PROP = new SteeringHistoryMaxCountProp();

    static void addSteeringMenuItems( @NotNull final ActionSink menu, @Nullable final AgentConfig config,
            @NotNull final Consumer<Preset> onSelect, @NotNull final Action2 settingsItem )
    {
        AgentRef ref = config != null ? config.getAgent() : null;
        Preset selectedPreset = config != null ? config.getPreset() : null;
        // With no agent or no presets, the menu gets only the settings item and no separator.
        if( ref != null && ref.presets().size() > 0 )
        {
            List<Preset> presets = ref.presets();
            // indexOf matches by equals and gives -1 when nothing is selected or the preset is no
            // longer listed, so no item is checked.
            int selectedIndex = selectedPreset != null ? presets.indexOf( selectedPreset ) : -1;
            for( int i = 0; i < presets.size(); i++ )
            {
                Preset preset = presets.get( i );
                Action2 presetItem = Action2.create( AgentLabels.presetName( preset ), () -> onSelect.accept( preset ) );
                presetItem.setEnabled( true );
                presetItem.setVisible( true );
                presetItem.setChecked( i == selectedIndex );
                menu.add( presetItem );
            }
            menu.addSeparator();
        }
        menu.add( settingsItem );
    }

    static void addPromptMenuItems( @NotNull final ActionSink menu, @NotNull final AgentConfig config,
            @NotNull final List<String> globalPrompts, @NotNull final Consumer<OverrideRequest> onSteeringSelect,
            @NotNull final Consumer<ReplyRequest> onGlobalSelect, @NotNull final Consumer<String> onHistorySelect,
            @NotNull final Runnable onSave )
    {
        AgentRef ref = config.getAgent();
        List<OverrideRequest> overrides = ref != null ? ref.getOverrides() : List.of();
        List<ReplyRequest> replies = ref != null ? ref.getReplies() : List.of();

        for( OverrideRequest override : overrides )
        {
            menu.add( new SteeringPromptItem( AgentLabels.truncatePrompt( override.text() ), onSteeringSelect, override ) );
        }
        if( !overrides.isEmpty() && !globalPrompts.isEmpty() )
        {
            menu.addSeparator();
        }

        // Only the first N history prompts in list order appear, where N comes from the property.
        // For example, with 25 prompts and the default of 10, the first 10 are shown.
        for( String globalPrompt : globalPrompts.stream().limit( STEERING_HISTORY_PROP.getValue() ).toList() )
        {
            menu.add( new HistoryPromptItem( AgentLabels.truncatePrompt( globalPrompt ), onHistorySelect, globalPrompt ) );
        }
        // The check uses the full history list rather than the capped one. Because the cap is at
        // least 1, a non-empty list always produced at least one item.
        if( !replies.isEmpty() && (!overrides.isEmpty() || !globalPrompts.isEmpty()) )
        {
            menu.addSeparator();
        }

        for( ReplyRequest reply : replies )
        {
            menu.add( new GlobalPromptItem( AgentLabels.truncatePrompt( reply.getText() ), onGlobalSelect, reply ) );
        }
        // A final separator sets off the save item whenever any prompt group was shown.
        if( !overrides.isEmpty() || !globalPrompts.isEmpty() || !replies.isEmpty() )
        {
            menu.addSeparator();
        }

        String currentPromptText = config.getConversationKey().prompt();
        // An exact text match decides the label: removal when the prompt equals a saved reply,
        // saving otherwise. The same onSave callback runs in both cases.
        boolean containsCurrentPrompt = replies.stream().anyMatch( reply -> reply.getText().equals( currentPromptText ) );
        Action2 saveItem = new SaveGlobalPromptItem( containsCurrentPrompt ? "Remove Global Prompt" : "Save as Global Prompt", onSave );
        saveItem.setEnabled( config.canSend() && !currentPromptText.isBlank() );
        menu.add( saveItem );
    }
}
