package norterex;

import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The texts of a blame annotation column: the commits of its rows, and the texts of their authors and dates (the
 * widths of the columns are measured on these), and whether the author and date columns show.
 */
public final class LineLabels {
    @NotNull
    private final Set<RevisionInfo> revisions;
    @NotNull
    private final Map<Object, String> texts;
    private final boolean showAuthor;
    private final boolean showDate;

    private LineLabels(@NotNull Set<RevisionInfo> revisions, @NotNull Map<Object, String> texts, boolean showAuthor, boolean showDate) {
        this.revisions = revisions;
        this.texts = texts;
        this.showAuthor = showAuthor;
        this.showDate = showDate;
    }

    @NotNull
    public static LineLabels empty() {
        return new LineLabels(Set.of(), Map.of(), false, false);
    }

    /** The labels of the rows' commits, their dates as the format gives them. */
    @NotNull
    public static LineLabels of(@NotNull List<AnnotatedLine> rows, @NotNull Function<Instant, String> dateFormat, boolean showAuthor, boolean showDate) {
        final Set<RevisionInfo> revisions = new LinkedHashSet<>();
        final Map<Object, String> texts = new LinkedHashMap<>();
        for (AnnotatedLine row : rows) {
            final RevisionInfo revision = row.getRevision();
            if (revision != null && revisions.add(revision)) {
                texts.put(revision.getAuthor(), revision.getAuthor());
                texts.computeIfAbsent(revision.getDate(), date -> dateFormat.apply((Instant) date));
            }
        }
        return new LineLabels(revisions, texts, showAuthor, showDate);
    }

    @NotNull
    public Collection<RevisionInfo> getRevisions() {
        return revisions;
    }

    @NotNull
    public Collection<String> getAuthors() {
        return revisions.stream().map(revision -> texts.get(revision.getAuthor())).distinct().toList();
    }

    @NotNull
    public Collection<String> getDates() {
        return revisions.stream().map(revision -> texts.get(revision.getDate())).distinct().toList();
    }

    public boolean isShowAuthor() {
        return showAuthor;
    }

    public boolean isShowDate() {
        return showDate;
    }

    /** The text of an author or date of the rows' commits. */
    @Nullable
    public String getText(@NotNull Object value) {
        return texts.get(value);
    }
}
