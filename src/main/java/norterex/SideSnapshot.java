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
        ItemList result = this.lines.getText();
        return result;
    }

    @Override
    public long getRevision() {
        return this.lines.getRevision();
    }
}
