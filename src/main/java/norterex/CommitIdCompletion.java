package norterex;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * Completes the word before the caret of a text field from the given names (the paths of the commits asked about) on
 * Ctrl+Space: a menu lists the names that match, the chosen one replaces the word.
 */
final class CommitIdCompletion {
    private final boolean matchInside;
    @NotNull
    private final Supplier<? extends Collection<?>> names;

    /** @param matchInside whether a name matches when the word occurs anywhere in it, rather than at its start */
    CommitIdCompletion(boolean matchInside, @NotNull Supplier<? extends Collection<?>> names) {
        this.matchInside = matchInside;
        this.names = names;
    }

    void install(@NotNull Text text) {
        text.addListener(SWT.KeyDown, e -> {
            if (e.character == ' ' && (e.stateMask & SWT.MOD1) != 0) {
                e.doit = false;
                complete(text);
            }
        });
    }

    private void complete(@NotNull Text text) {
        int caret = text.getCaretPosition();
        String before = text.getText().substring(0, caret);
        int start = caret;
        while (start > 0 && !Character.isWhitespace(before.charAt(start - 1))) {
            start--;
        }
        String word = before.substring(start).toLowerCase(Locale.ROOT);
        List<String> matches = names.get().stream().map(String::valueOf)
                .filter(name -> matchInside ? name.toLowerCase(Locale.ROOT).contains(word) : name.toLowerCase(Locale.ROOT).startsWith(word))
                .sorted().toList();
        if (matches.isEmpty()) {
            return;
        }
        int from = start;
        Point at = text.toDisplay(text.getCaretLocation());
        ContextMenus.show(sink -> {
            for (String name : matches) {
                sink.add(Action2.create(MenuLabels.escape(name), () -> {
                    text.setSelection(from, caret);
                    text.insert(name);
                }));
            }
        }, at.x, at.y + text.getLineHeight(), text);
    }
}
