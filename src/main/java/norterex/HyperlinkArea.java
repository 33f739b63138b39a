package norterex;

import org.jetbrains.annotations.NotNull;

/** A link painted into a row of the blame annotation column, between two x positions: a line's annotation at a commit. */
public final class HyperlinkArea {
    @NotNull
    final AnnotatedLine line;
    @NotNull
    final LineAnnotation annotation;
    @NotNull
    final CommitRef commit;
    final int startX;
    final int endX;

    HyperlinkArea(@NotNull AnnotatedLine line, @NotNull LineAnnotation annotation, @NotNull CommitRef commit, int startX, int endX) {
        this.line = line;
        this.annotation = annotation;
        this.commit = commit;
        this.startX = startX;
        this.endX = endX;
    }
}
