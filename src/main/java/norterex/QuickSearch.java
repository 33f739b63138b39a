package norterex;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

/** Type-ahead in a table: the letters typed in quick succession pick the first row whose text starts with them. */
final class QuickSearch {
    private static final int PAUSE_MILLIS = 1000;

    private final StringBuilder typed = new StringBuilder();
    private long lastKeyTime;

    private QuickSearch() {
    }

    static void install(@NotNull TableView view, @NotNull Function textOf, boolean ignoreCase, @NotNull Consumer select) {
        QuickSearch search = new QuickSearch();
        view.getControl().addListener(SWT.KeyDown, e -> {
            if (e.character < ' ' || e.character == SWT.DEL || (e.stateMask & (SWT.MOD1 | SWT.MOD3)) != 0) {
                return;
            }
            if (e.time - search.lastKeyTime > PAUSE_MILLIS) {
                search.typed.setLength(0);
            }
            search.lastKeyTime = e.time;
            search.typed.append(e.character);
            // a TextFilter says itself how the typed text matches; else a row matches when its text starts with it
            TextFilter<?> filter = textOf instanceof TextFilter<?> f ? f : null;
            boolean lower = filter != null ? filter.ignoreCase : ignoreCase;
            String prefix = lower ? search.typed.toString().toLowerCase(Locale.ROOT) : search.typed.toString();
            Predicate<String> match = filter != null ? filter.toPredicate(prefix) : text -> text.startsWith(prefix);
            for (Object row : (List<?>) view.getItems()) {
                String text = String.valueOf(textOf.apply(row));
                if (match.test(lower ? text.toLowerCase(Locale.ROOT) : text)) {
                    select.accept(row);
                    break;
                }
            }
            e.doit = false;
        });
    }
}
