/*
 * Decorates a MessageWriter. write splits the text at word/non-word boundaries and gathers the
 * ordinary pieces. Each piece that CommitDetails.isShaAt flags goes to the target as a pair with a
 * reveal href. writePair passes straight through.
 */
package norterex;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Passes a commit message on, with the commit ids in its plain text turned into reveal links. */
final class CommitLinkWriter implements MessageWriter {
    @Nullable
    private final Function titleSource;
    private final MessageWriter target;

    CommitLinkWriter(@NotNull CommitDetails owner, @Nullable Function titleSource, @NotNull MessageWriter target) {
        this.titleSource = titleSource;
        this.target = target;
    }

    @Override
    public void write(@NotNull String text) {
        // The lookarounds split without dropping characters, e.g. "see abc1234." becomes "see", "
        // ", "abc1234", ".", so the pieces rejoin into the exact text.
        List<String> words = Arrays.asList(text.split("(?<=\\w)(?=\\W)|(?<=\\W)(?=\\w)"));
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            if (!CommitDetails.isShaAt(words, i)) {
                plain.append(word);
                continue;
            }
            // Flushing the gathered text first keeps it ahead of the link in the target's output.
            if (!plain.isEmpty()) {
                target.write(plain.toString());
                plain.setLength(0);
            }
            String title = titleSource != null ? (String) titleSource.apply(word) : null;
            target.writePair(word, CommitRef.createRevealHref(word, title));
        }
        if (!plain.isEmpty()) {
            target.write(plain.toString());
        }
    }

    @Override
    public void writePair(@NotNull String text, @NotNull String href) {
        target.writePair(text, href);
    }
}
