package norterex;

import org.jetbrains.annotations.NotNull;

/** Shows the caret's line in the compare window's panes or not; the choice is kept in the settings under its key. */
final class ShowLineAction extends Action2 {
    @NotNull
    private final AbstractMergePanel window;
    @NotNull
    private final ConfigStore store;
    @NotNull
    private final String key;

    ShowLineAction(@NotNull AbstractMergePanel window, @NotNull ConfigStore store, @NotNull String key, boolean shownByDefault) {
        super(ActionIcons.showCurrentLine());
        this.window = window;
        this.store = store;
        this.key = key;
        setCheckable(true);
        apply(store.getBoolean(key, shownByDefault));
    }

    @Override
    protected void execute() {
        final boolean shown = !isChecked();
        store.setBoolean(key, shown);
        apply(shown);
    }

    private void apply(boolean shown) {
        setChecked(shown);
        for (TextPane pane : new TextPane[]{window.getLeftPane(), window.getMergePane(), window.getRightPane()}) {
            pane.setCurrentLineShown(shown);
        }
    }
}
