package norterex;

import java.util.Locale;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The search field above a files pane: files whose path holds its text, in any case, match. */
final class SearchBar {
    private final @NotNull Text text;
    private final @NotNull Function<CommitFile, RelativePath> pathOf;

    SearchBar(@NotNull Composite parent, @NotNull FileFilterSettings settings,
              @NotNull Function<CommitFile, RelativePath> pathOf, @NotNull Runnable onChange) {
        this.pathOf = pathOf;
        text = new Text(parent, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        text.setMessage("Search files");
        text.addModifyListener(e -> onChange.run());
    }

    @NotNull
    public Control getControl() {
        return text;
    }

    /** The files the text matches; null while the field is empty. */
    @Nullable
    public Predicate<FileEntry> getFilter() {
        String search = text.getText().strip().toLowerCase(Locale.ROOT);
        if (search.isEmpty()) {
            return null;
        }
        return file -> (file instanceof CommitFile commitFile ? pathOf.apply(commitFile) : file.getPath())
                       .getPath().toLowerCase(Locale.ROOT).contains(search);
    }

    /** Typing in the control goes on in the search field. */
    public void attachTo(@NotNull Control control) {
        control.addListener(SWT.KeyDown, e -> {
            if (e.character >= ' ' && e.character != SWT.DEL && (e.stateMask & (SWT.MOD1 | SWT.ALT)) == 0) {
                text.setFocus();
                text.insert(String.valueOf(e.character));
                e.doit = false;
            }
        });
    }
}
