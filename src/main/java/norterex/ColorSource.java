/*
 * Supplies per-line colors, markers and line-ending symbol text for painting a SpacedStyledText;
 * StyledTextPainter reads it while styling and drawing each line.
 */
package norterex;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ColorSource {
    Color getBackgroundColor(boolean editable);

    @Nullable
    Color getLineBackground(int line);

    @Nullable
    Color getForegroundColor(int line, boolean isCurrent);

    @Nullable
    Color getLineDecorationColor(int line, boolean isCurrent);

    /**
     * A raw list; StyledTextPainter casts each element to LineHighlight.
     */
    List getMarkers(int line);

    boolean isWordWrap();

    @Nullable
    String getSymbolText(SpacedStyledText textComponent, int line, boolean wordWrap);

    @NotNull
    Color getDefaultBackground();

    @NotNull
    Color getDefaultForeground();
}
