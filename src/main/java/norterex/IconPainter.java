package norterex;

import org.jetbrains.annotations.NotNull;

/** Base of the icons in front of the rows of the branch panes: as big as the branch icons of the branch list (BranchTagIcon). */
abstract class IconPainter implements Brush {
    protected final int scale;
    protected final int iconWidth;
    protected final int iconHeight;

    protected IconPainter(int scale) {
        this.scale = scale;
        this.iconWidth = BranchTagIcon.heightFor(scale);
        this.iconHeight = BranchTagIcon.widthFor(scale);
    }

    @Override
    public int getWidth() {
        return iconWidth;
    }

    @Override
    public int getHeight() {
        return iconHeight;
    }
}
