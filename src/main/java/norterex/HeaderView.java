/*
 * Owns a fixed-size, double-buffered canvas that paints a round badge with the author's initials.
 * create must run before getControl or setUser, because both use the canvas it makes. setUser
 * stores the author, sets the tool tip and asks for a repaint. Each paint works out the fill
 * colour again from the author key, and that colour object exists only for that one paint.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The author's picture beside the commit details' header: a round badge with the author's initials, in a colour
 * taken from the author's e-mail (or name), so that one author always looks the same.
 */
public final class HeaderView {
    @NotNull
    private final ViewSettings settings;
    private final int size;
    @NotNull
    private final Composite parent;
    @NotNull
    private final ChangeSet cursors;
    private Canvas canvas;
    @Nullable
    private String name;
    @Nullable
    private String email;

    public HeaderView(@NotNull ViewSettings settings, int size, @NotNull Composite parent, @NotNull ChangeSet cursors) {
        this.settings = settings;
        this.size = size;
        this.parent = parent;
        this.cursors = cursors;
    }

    public void create() {
        // computeSize ignores the hints, so layouts always give the canvas a square of size by
        // size.
        canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED) {
            @Override
            public Point computeSize(int wHint, int hHint, boolean changed) {
                return new Point(size, size);
            }
        };
        canvas.addPaintListener(e -> paint(e.gc));
        cursors.setControl(canvas);
    }

    @NotNull
    public Control getControl() {
        return canvas;
    }

    /** Shows the author; without a name, nothing. */
    public void setUser(@Nullable String name, @Nullable String email) {
        this.name = name;
        this.email = email;
        // The tool tip is null without a name, the bare name without an e-mail, and "name <email>"
        // otherwise.
        canvas.setToolTipText(name == null ? null : email == null ? name : name + " <" + email + ">");
        canvas.redraw();
    }

    private void paint(@NotNull GC gc) {
        if (name == null || name.isBlank()) {
            return;
        }
        // Lower-casing the e-mail gives one address the same colour whatever its case; with no
        // e-mail, the name is the key.
        final String key = email != null ? email.toLowerCase() : name;
        // floorMod keeps negative hash codes in 0..359: a hash of -7 gives hue 353.
        final float hue = Math.floorMod(key.hashCode(), 360);
        final Color fill = new Color(gc.getDevice(), new RGB(hue, 0.45f, 0.75f));
        final int antialias = ColorKeys.enableAntialias(gc);
        try {
            gc.setBackground(fill);
            // Using size - 1 keeps the oval's right and bottom edges inside the canvas.
            gc.fillOval(0, 0, size - 1, size - 1);
            gc.setFont(settings.getHeaderFont());
            gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_WHITE));
            final String initials = initials(name);
            final Point extent = gc.textExtent(initials);
            // This centres the text: with size 32 and a 14x16 text extent, drawing starts at (9,
            // 8).
            gc.drawText(initials, (size - extent.x) / 2, (size - extent.y) / 2, true);
        } finally {
            // This runs even if drawing throws, so antialiasing is always restored and the colour
            // made for this paint is released.
            ColorKeys.restoreAntialias(gc, antialias);
            fill.dispose();
        }
    }

    // "Jane Q. Doe" -> "JD"
    @NotNull
    private static String initials(@NotNull String name) {
        final String[] words = name.trim().split("\\s+");
        final StringBuilder initials = new StringBuilder();
        // paint calls this only for non-blank names, so after trimming the first word has a first
        // code point. Working in code points keeps letters outside the basic plane whole.
        initials.appendCodePoint(Character.toUpperCase(words[0].codePointAt(0)));
        if (words.length > 1) {
            // A single word gives one letter: "ada" gives "A".
            initials.appendCodePoint(Character.toUpperCase(words[words.length - 1].codePointAt(0)));
        }
        return initials.toString();
    }
}
