package norterex;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The action of a drop-down button: a click opens, below the button, the menu its filler makes at that moment. */
final class Action_Presets extends Action2 {
    private @Nullable Action menuFiller;
    private @Nullable Button button;

    Action_Presets(@NotNull String text) {
        super(text);
    }

    @NotNull
    Button createButton(@NotNull Composite parent) {
        button = ButtonFactory.create(this, parent);
        return button;
    }

    void setMenuFiller(@NotNull Action menuFiller) {
        this.menuFiller = menuFiller;
    }

    /** Gives the button its mnemonic letter among the labelled controls of its page. */
    void setSettings(@NotNull Mnemonics mnemonics) {
        if (button != null) {
            mnemonics.add(button);
        }
    }

    @Override
    protected void execute() {
        if (button != null && !button.isDisposed() && menuFiller != null) {
            ContextMenus.showPopup(button, menuFiller);
        }
    }
}
