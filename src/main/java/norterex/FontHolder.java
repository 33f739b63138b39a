/*
 * Owns one SWT font at a time. Each update creates a new font from the source, hands it to the
 * subclass, and only then disposes the previous one, so the old font is released after the
 * subclass has switched away from it.
 */
package norterex;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds an SWT font created from a font source and disposes the previous font
 * when a new one is applied.
 */
public abstract class FontHolder implements ThemeListener {

    private final Display display;
    @Nullable private Font font;

    /**
     * Called when the font has been created. If the font is changed, this method is called again.
     * Derived classes should use this to update their own font.
     */
    protected abstract void onFontChanged(@NotNull Font newFont);

    protected FontHolder(Display display) {
        this.display = display;
    }

    @Override
    public final void update(@NotNull FontSource fontSource) {
        Font oldFont = font;
        font = fontSource.createFont(display);
        onFontChanged(font);
        if(oldFont!=null) oldFont.dispose();
    }

    /**
     * Clears the field after disposal, so a second call or a later update never disposes the
     * same font twice.
     */
    protected void disposeFont() {
        if(font!=null) {
            font.dispose();
            font = null;
        }
    }

}
