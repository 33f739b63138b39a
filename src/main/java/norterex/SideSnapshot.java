/*
 * Exposes a DocumentLines as a DiffSide, reading its text and revision from it on each call rather
 * than copying them.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

class SideSnapshot
implements DiffSide {
    private final DocumentLines lines;

    protected SideSnapshot(DocumentLines contents) {
        this.lines = contents;
    }

    @Override
    @NotNull
    public ItemList getText() {
        return this.lines.getText();
    }

    @Override
    public long getRevision() {
        return this.lines.getRevision();
    }
}
