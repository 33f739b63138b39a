package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The lines of a compare document as the comparison reads them: the text, the revision, each line's marker. */
final class DocumentLines {
    @NotNull
    private final CompareDocument document;
    private boolean hasMoves;

    DocumentLines(@NotNull CompareDocument document) {
        this.document = document;
    }

    @NotNull
    ItemList getText() {
        return ItemList.copyOf((List<String>) document.getLines());
    }

    long getRevision() {
        return document.getRevision();
    }

    int getLineCount() {
        return document.getLines().size();
    }

    /** The marker of a line, or null for a line outside the document. */
    @Nullable
    DocumentMarker getLine(int index) {
        final List markers = document.getMarkers();
        return index >= 0 && index < markers.size() ? (DocumentMarker) markers.get(index) : null;
    }

    /** Whether the last comparison of the document detected moved blocks. */
    void setHasMoves(boolean hasMoves) {
        this.hasMoves = hasMoves;
    }
}
