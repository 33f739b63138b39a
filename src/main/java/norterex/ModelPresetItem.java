/*
 * A radio-style menu entry for one model preset; choosing it records the preset's index as the
 * page's selection and loads the preset's normalized settings into the page's editor.
 */
package norterex;

class ModelPresetItem extends Action2 {
    final boolean selected;
    final int index;
    final Preset entry;
    final ModelSettingsPage owner;

    ModelPresetItem(ModelSettingsPage owner, String label, boolean active, int index, Preset entry) {
        super(label);
        this.owner = owner;
        this.selected = active;
        this.index = index;
        this.entry = entry;
        setCheckMode(CheckMode.off);
        setCheckable(true);
        setRadio(true);
        setChecked(active);
    }

    @Override
    protected void execute() {
        this.owner.selectedIndex = this.index;
        this.owner.editor.setOptions(this.owner.presetStore.normalize(this.entry.getSettings()));
    }
}
