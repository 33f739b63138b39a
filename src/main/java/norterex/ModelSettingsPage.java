/*
 * A dialog for editing a conversation's model settings, with a Presets button whose menu lists
 * saved presets and offers Remember, Set as Default, Forget and Re-Add Defaults. open builds the
 * page from the agent provider of an editable status and passes a ModelSettingsApplier to show. OK
 * copies the editor's options into currentSettings, which the applier reads through
 * getCurrentSettings. The preset menu is filled by buildPresetMenu from the editor's normalized
 * options. selectedIndex remembers the last chosen preset, so presets with identical settings
 * resolve to that one. Preset changes run onChange, which calls refreshAll on the agent manager.
 */
package norterex;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;

public final class ModelSettingsPage extends BaseDialog {

    @NotNull
    final AgentConfig2 presetStore;
    @NotNull
    final AgentDeletePanel editor;
    @NotNull
    private final Runnable onChange;
    @NotNull
    private EditRequest currentSettings;
    int selectedIndex;

    static void open(
        @NotNull AgentServices dependencies,
        @NotNull ConversationState submittedStatus,
        @NotNull ErrorReporter parent,
        @NotNull BooleanSupplier stillCanEdit
    ) {
        var status = submittedStatus.getStatus();
        // Shows nothing when the status is not editable or the caller's condition already fails;
        // the applier checks both again.
        if (!status.isEditable() || !stillCanEdit.getAsBoolean()) {
            return;
        }

        var status2 = status;
        // The provider of the status's agent selects both the preset store and the editor session.
        var configRef2 = Check.notNull(status2.getAgent()).provider();
        var presetStore = dependencies.getConfiguration().getAgent(configRef2);
        var editor = dependencies.getRegistry().startSessionAsync(configRef2, presetStore, () -> {});
        var main2 = dependencies.agentManager();

        var page = new ModelSettingsPage(
            presetStore,
            editor,
            status2.getConversationKey().options(),
            () -> main2.refreshAll(),
            parent
        );
        page.show(new ModelSettingsApplier(stillCanEdit, submittedStatus, status2, main2, page));
    }

    private ModelSettingsPage(
        @NotNull AgentConfig2 presetStore,
        @NotNull AgentDeletePanel editor,
        @NotNull EditRequest currentSettings,
        @NotNull Runnable onChange,
        @NotNull ErrorReporter parent
    ) {
        super(
            268437616,
            "sgAgentModelSettings",
            parent
        );
        // -1 means no preset is remembered as chosen.
        this.selectedIndex = -1;
        this.presetStore = presetStore;
        this.editor = editor;
        this.currentSettings = currentSettings;
        this.onChange = onChange;
        setTitle("Model Settings");
    }

    @Override
    @NotNull
    protected Control createContent(@NotNull Composite parent) {
        Composite composite = WidgetSetup.createComposite(parent);
        var editor = this.editor;
        editor.createUi(composite);
        // The editor starts from the conversation's own options, not from any preset.
        editor.setOptions(this.currentSettings);
        editor.bindSettings(binder);
        GridBuilder grid = GridBuilder.create(composite);
        grid.initMargins();
        grid.initSpacing();
        grid.initColumns();
        editor.layoutUi(grid);
        grid.done();
        return composite;
    }

    @Override
    protected void createButtons(@NotNull ButtonBar menu) {
        var presetsMenu = new Action_Presets("Presets");
        presetsMenu.setMenuFiller((Action) this::buildPresetMenu);
        presetsMenu.createButton((Composite) menu.getControl());
        presetsMenu.setSettings(binder);
        super.createButtons(menu);
    }

    @Override    
    protected void okPressed() { 
        // Only OK captures the editor's options; otherwise getCurrentSettings keeps returning the
        // options the page was created with.
        this.currentSettings = editor.getOptions();
        super.okPressed();
    }

    @NotNull
    public EditRequest getCurrentSettings() {
        return currentSettings;
    }

    private void buildPresetMenu(@NotNull ActionSink menu) {
        // Normalized the same way as every preset in findPresetIndex, so equal settings compare
        // equal.
        EditRequest settings = this.presetStore.normalize(this.editor.getOptions());
        List<Preset> presets = this.presetStore.getPresets();
        int selected = findPresetIndex(presets, settings);

        for (int i = 0; i < presets.size(); i++) {
            int index = i;
            Preset preset = presets.get(i);
            boolean active = i == selected;
            String label = AgentLabels.presetName(preset);
            ModelPresetItem item = new ModelPresetItem(this, label, active, index, preset);
            menu.add(item);
        }

        menu.addSeparator();
        var remember = Action2.create("Remember", () -> {
            // The model name serves as the preset key; when the store accepts the preset, its
            // index is taken as the last in the list.
            if (this.presetStore.addPreset(settings.getModel(), settings)) {
                this.selectedIndex = this.presetStore.getPresets().size() - 1;
                this.onChange.run();
            }
        });
        // Remember is offered only for a non-blank model with no stored preset already matching
        // these settings.
        remember.setEnabled(!((String) Check.notNull((Object) settings.getModel())).isBlank() && this.presetStore.findPreset(settings) == null);
        menu.add(remember);

        var setDefault = Action2.create("Set as Default", () -> {
            // selected is captured when the menu is built, so these actions act on the preset that
            // matched at that moment.
            this.presetStore.setDefaultPresetIndex(selected);
            this.selectedIndex = selected;
            this.onChange.run();
        });
        // The default preset can be neither set as default again nor forgotten, and both actions
        // need a matched preset.
        setDefault.setEnabled(selected >= 0 && !presets.get(selected).isDefault());
        menu.add(setDefault);

        var delete = Action2.create("Forget", () -> {
            this.presetStore.removePreset(selected);
            // The selection is cleared because indices after the removed preset shift down.
            this.selectedIndex = -1;
            this.onChange.run();
        });
        delete.setEnabled(selected >= 0 && !presets.get(selected).isDefault());
        menu.add(delete);

        menu.addSeparator();
        // The list from before the restore is passed so the matched preset can be found again in
        // the new list.
        var restore = Action2.create("Re-Add Defaults", () -> restoreSelection(presets, selected));
        menu.add(restore);
    }

    /**
     * Prefers the remembered selection while it still matches, otherwise the first match wins.
     * Example: if presets 0 and 1 both equal the settings and selectedIndex is 1, it returns 1;
     * with selectedIndex -1 it returns 0.
     */
    private int findPresetIndex(@NotNull List<Preset> presets, @NotNull EditRequest settings) {
        if (
            this.selectedIndex >= 0
                && this.selectedIndex < presets.size()
                && settings.equals(this.presetStore.normalize(presets.get(this.selectedIndex).getSettings()))
        ) {
            return this.selectedIndex;
        }

        for (int i = 0; i < presets.size(); i++) {
            if (settings.equals(this.presetStore.normalize(presets.get(i).getSettings()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * After savePresets, the previously matched preset is looked up in the new list, model presets
     * by id and user presets by name. The selection stays -1 if it is not found or nothing was
     * matched.
     */
    private void restoreSelection(@NotNull List<Preset> previousPresets, int selected) {
        Preset selectedPreset = selected >= 0 ? previousPresets.get(selected) : null;
        this.presetStore.savePresets();

        List<Preset> restoredPresets = this.presetStore.getPresets();
        this.selectedIndex = -1;
        if (selectedPreset instanceof ModelEntry selectedModel) {
            // Re-added built-in presets are listed before all user presets, in the models' order.
            for (int i = 0; i < restoredPresets.size(); i++) {
                if (
                    restoredPresets.get(i) instanceof ModelEntry restoredModel
                        && restoredModel.getId().equals(selectedModel.getId())
                ) {
                    this.selectedIndex = i;
                    break;
                }
            }
        } else if (selectedPreset instanceof NamedPreset selectedUserPreset) {
            for (int i = 0; i < restoredPresets.size(); i++) {
                if (
                    restoredPresets.get(i) instanceof NamedPreset restoredUserPreset
                        && restoredUserPreset.getName().equals(selectedUserPreset.getName())
                ) {
                    this.selectedIndex = i;
                    break;
                }
            }
        }

        // Runs even when no preset was found again.
        this.onChange.run();
    }
}
