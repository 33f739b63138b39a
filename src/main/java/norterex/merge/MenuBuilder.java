package norterex.merge;

import org.eclipse.swt.custom.StyledText;
import org.jetbrains.annotations.NotNull;

import norterex.Action2;
import norterex.MenuItemContributor;
import norterex.TextPane;

/** The text editing items of a merge editor pane's context menu: Cut, Copy, Paste (Cut and Paste where the pane is editable), Select All. */
public final class MenuBuilder {
    private MenuBuilder() {
    }

    @NotNull
    public static MenuItemContributor build(@NotNull TextPane pane) {
        return (line, remote, sink) -> {
            final StyledText text = pane.getTextWidget();
            final Action2 cut = Action2.create("Cut", text::cut);
            cut.setEnabled(pane.isEditable() && pane.isSelectionActive());
            sink.add(cut);
            final Action2 copy = Action2.create("Copy", text::copy);
            copy.setEnabled(pane.isSelectionActive());
            sink.add(copy);
            final Action2 paste = Action2.create("Paste", text::paste);
            paste.setEnabled(pane.isEditable());
            sink.add(paste);
            sink.add(Action2.create("Select All", text::selectAll));
        };
    }
}
