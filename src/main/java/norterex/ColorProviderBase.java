/*
 * Supplies the colours of a diff line styler from a MatchPalette, while subclasses decide, per row
 * object, which change type, side types, empty state and inner blocks a row has. Each per-line
 * method fetches the row object from the DiffLineSource, returns nothing for a missing row, and
 * maps the resolved RowChangeType to a colour through colorFor. Theme-based colours are resolved
 * against the composite on each call, while selection colours come straight from the palette.
 */
package norterex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ColorProviderBase implements LineStyler {

    private final Composite composite;
    private final MatchPalette palette;

    /**
     * Subclass hooks: the general change type of a row, its left and right side types, whether it
     * is an empty row, and whether each side carries a change.
     */
    protected abstract RowChangeType resolveChangeType(Object rowData);

    protected abstract RowChangeType resolveLeftType(Object rowData);

    protected abstract RowChangeType resolveRightType(Object rowData);

    protected abstract boolean isEmptyRow(Object rowData);

    protected abstract boolean hasLeftChange(Object rowData);

    protected abstract boolean hasRightChange(Object rowData);

    /**
     * Inner blocks of a row as SelectionRange objects; null means the row has none, which also
     * turns off the background variant in getLineBackground.
     */
    @Nullable
    protected abstract List getBlocks(Object rowData);

    @Nullable
    public static Color colorFor(@Nullable RowChangeType changeType, @NotNull MatchPalette diffPalette, boolean background, boolean cursorOrSelected) {
        if (changeType == RowChangeType.MatchSimilarity) {
            return diffPalette.getMatchSimilarityColor(background, cursorOrSelected);
        }
        if (changeType == RowChangeType.MatchInPlace) {
            return diffPalette.getMatchInPlaceColor(background, cursorOrSelected);
        }
        if (changeType == RowChangeType.MatchCreation) {
            return diffPalette.getMatchCreationColor(background, cursorOrSelected);
        }
        if (changeType == RowChangeType.ChangeModified) {
            return diffPalette.getModifiedColor(background, cursorOrSelected);
        }
        if (changeType == RowChangeType.ChangeAdded) {
            return diffPalette.getAddedColor(background, cursorOrSelected);
        }
        if (changeType == RowChangeType.ChangeRemoved) {
            return diffPalette.getRemovedColor(background, cursorOrSelected);
        }
        return null;
    }

    protected ColorProviderBase(Composite composite, MatchPalette diffPalette) {
        this.composite = composite;
        this.palette = diffPalette;
    }

    @Override
    @Nullable
    public final Color getLineForeground(int lineIndex, DiffLineSource contentSource) {
        return null;
    }

    @Override
    @Nullable
    public Color getLineBackground(int lineIndex, DiffLineSource contentSource, boolean selected, boolean focused, boolean cursorLine) {
        Object rowData = contentSource.getRowData(lineIndex);
        if (rowData == null) {
            return null;
        }
        return ColorProviderBase.colorFor(this.resolveChangeType(rowData), this.palette, this.getBlocks(rowData) != null, false);
    }

    @Override
    @NotNull
    public Color getSelectionBackground() {
        return this.palette.getSelectionColor();
    }

    @Override
    @Nullable
    public final Color getLeftMarkColor(int lineIndex, DiffLineSource contentSource, boolean focused) {
        Object object = contentSource.getRowData(lineIndex);
        if (object == null) {
            return null;
        }
        if (this.isEmptyRow(object)) {
            return this.palette.getEmptyLineColor();
        }
        RowChangeType changeType = this.resolveLeftType(object);
        if (changeType == null && this.hasLeftChange(object)) {
            changeType = this.resolveChangeType(object);
        }
        return ColorProviderBase.colorFor(changeType, this.palette, false, true);
    }

    @Override
    @Nullable
    public final Color getBottomMarkColor(int lineIndex, DiffLineSource contentSource, boolean focused) {
        Object object = contentSource.getRowData(lineIndex);
        if (object == null) {
            return null;
        }
        if (this.isEmptyRow(object)) {
            return this.palette.getEmptyLineColor();
        }
        RowChangeType changeType = this.resolveRightType(object);
        if (changeType == null && this.hasRightChange(object)) {
            changeType = this.resolveChangeType(object);
        }
        return ColorProviderBase.colorFor(changeType, this.palette, false, true);
    }

    @Override
    @NotNull
    public final Color getLineHighlightColor() {
        return ThemeColor.resolve(new ThemeColor("table.auxiliary.foregroundDark"), this.composite);
    }

    @Override
    @NotNull
    public final Color getMarkerColor() {
        return ThemeColor.resolve(new ThemeColor("table.auxiliary.foregroundDark"), this.composite);
    }

    @Override
    @NotNull
    public final Color getBorderColor() {
        return this.palette.getSelectionColor();
    }

    @Override
    @NotNull
    public final Color getTextColor() {
        return ThemeColor.resolve(new ThemeColor("table.auxiliary.foregroundDark"), this.composite);
    }

    @Override
    public final Color getGutterColor(boolean focused) {
        if (focused) {
            return this.palette.getSelectionColor();
        }
        return this.palette.getInactiveSelectionColor();
    }

    @Override
    public List getLineAnnotations(int lineIndex, DiffLineSource contentSource) {
        Object object = contentSource.getRowData(lineIndex);
        if (object == null) {
            return Collections.emptyList();
        }
        List list = this.getBlocks(object);
        if (list == null) {
            return Collections.emptyList();
        }
        ArrayList<LineHighlight> arrayList = new ArrayList<LineHighlight>(list.size());
        for (SelectionRange borderHighlight : (List<SelectionRange>) list) {
            RowChangeType changeType = this.resolveChangeType(object);
            if (changeType == null) continue;
            Color color = ColorProviderBase.colorFor(changeType, this.palette, false, borderHighlight.getStart() >= borderHighlight.getEnd());
            arrayList.add(new LineHighlight(borderHighlight.getStart(), borderHighlight.getEnd(), color, color, false));
        }
        return arrayList;
    }

    @Override
    public final void invalidate() {
    }

    @Override
    public final boolean isHighlightEnabled() {
        return false;
    }

    @Override
    @Nullable
    public String getTooltipText(SpacedStyledText styledText, int lineIndex, boolean detailed) {
        return null;
    }
}
