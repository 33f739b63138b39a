package norterex;

import org.jetbrains.annotations.NotNull;

/** How a pages dialog opens: its shell style, the key its settings are kept under, its title and the page it shows first. */
public final class DialogOptions {
    final int style;
    @NotNull
    final String key;
    @NotNull
    final String title;
    /** The title of the page shown first; the dialog keeps the page shown last in it. */
    @NotNull
    final LazyRef<String> selectedPage;

    public DialogOptions(int style, @NotNull String key, @NotNull String title, @NotNull LazyRef<String> selectedPage) {
        this.style = style;
        this.key = key;
        this.title = title;
        this.selectedPage = selectedPage;
    }
}
