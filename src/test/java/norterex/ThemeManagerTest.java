/*
 * Tests how ThemeManager resolves colour entries: aliases naming other keys, per-platform
 * overrides, skin-class variants, inherit and default, derive and blend expressions, and
 * self-references, using small hand-built ThemeColors. It then checks the full themes from
 * ThemeKeys on live SWT widgets, covering banner colours, dark versus light contrast, and the
 * pixels a themed table paints for a selected row. The widget tests share Display.getDefault and
 * dispose it only when no current display existed before they started. brightness averages the
 * three channels into 0..1 for the contrast thresholds.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.ThemeKeys;

class ThemeManagerTest {
    /**
     * Suffix that, appended to a key, names the entry for the running platform.
     */
    private static final String PLATFORM = Platform.isMac() ? "_osx" : Platform.isWindows() ? "_win" : "_linux";

    /**
     * Entries are read as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private static ThemeManager theme(String... entries) {
        final ThemeColors colors = new ThemeColors();
        for (int i = 0; i < entries.length; i += 2) {
            colors.put(entries[i], entries[i + 1]);
        }
        return new ThemeManager(colors);
    }

    @Test
    void resolvesAliasChainsPlatformEntriesAndSkinClasses() {
        final ThemeManager theme = theme(
                "text", "#102030",
                "label.foreground", "text",
                "link.foreground", "label.foreground",
                "border", "#000000",
                "border" + PLATFORM, "#ffffff",
                "label.background#banner", "#abcdef",
                "label.background", "#010101");

        // A three-step alias chain: link.foreground to label.foreground to text to #102030.
        assertEquals(new RGB(0x10, 0x20, 0x30), theme.getColor("link.foreground").getRGB());
        // The platform-suffixed entry wins over the plain border entry.
        assertEquals(new RGB(255, 255, 255), theme.getColor("border").getRGB());
        // Skin class banner picks the label.background#banner variant; gray has no variant and
        // falls back to the plain key.
        assertEquals(new RGB(0xab, 0xcd, 0xef), theme.getColor("label.background", "banner", null).getRGB());
        assertEquals(new RGB(1, 1, 1), theme.getColor("label.background", "gray", null).getRGB());
        assertNull(theme.getColor("missing"));
    }

    @Test
    void inheritGivesTheParentColourAndDefaultGivesNone() {
        final ThemeManager theme = theme("label.background", "inherit", "button.background", "default");
        final Color parent = new Color(7, 8, 9);

        // inherit hands back the parent colour passed in, while default yields null even when a
        // parent is given.
        assertEquals(parent, theme.getColor("label.background", null, parent));
        assertNull(theme.getColor("button.background", null, parent));
    }

    @Test
    void derivesAndBlendsColoursOfOtherEntries() {
        final ThemeManager theme = theme(
                "error", "#d00000",
                "white", "#ffffff",
                "badge", "derive(error, 0.3, 0.6)",
                "tint", "blend(error, white, 0.25)",
                "loop", "derive(loop, 1, 1)");

        assertEquals(ColorUtil.derive(ColorUtil.rgb(0xd00000), 0.3f, 0.6f).getRGB(), theme.getColor("badge").getRGB());
        // Blending a quarter of the way to white: red 208 + (255 - 208) * 0.25 = 219.75, rounded
        // to 0xdc; green and blue 255 * 0.25 = 63.75, rounded to 0x40.
        assertEquals(new RGB(0xdc, 0x40, 0x40), theme.getColor("tint").getRGB());
        // A derive that refers to itself resolves to null instead of recursing.
        assertNull(theme.getColor("loop"));
    }

    @Test
    void bannersOfTheProgramsThemeShowTheirTextOnThePaleBannerColour() {
        // The test owns the display only if none was current before, and then disposes it at the
        // end.
        final boolean ownDisplay = Display.getCurrent() == null;
        final Display display = Display.getDefault();
        // A theme is bound only when the display has no colorTheme data, so one bound earlier on
        // the shared display is kept.
        if (display.getData("colorTheme") == null) {
            new ThemeBinder(display).setTheme(new ThemeManager(ThemeKeys.buildTheme(display)));
        }
        final Shell shell = new Shell(display);
        try {
            shell.setLayout(new FillLayout());
            final ViewBuilder host = new ViewBuilder(shell, () -> {
            });
            final InfoBanner info = host.add(new InfoBanner());
            info.setText("The repository is being cloned.");
            final LocalChangesBanner changes = host.add(new LocalChangesBanner());
            // Only the stdSetModeWt id gets an action; any other id gets null.
            changes.initButton(id -> id == ActionIds.stdSetModeWt ? Action2.create("Working Tree", () -> {
            }) : null);
            host.build(new Label(host.getComposite(), 0), true);
            shell.setSize(600, 300);
            shell.open();
            // Reskins the whole widget tree, then drains pending events so the skin colours are
            // applied before they are read.
            shell.reskin(org.eclipse.swt.SWT.ALL);
            while (display.readAndDispatch()) {
            }

            final Composite infoBanner = info.getComposite();
            final Composite changesBanner = changes.getComposite();
            final RGB banner = infoBanner.getBackground().getRGB();
            assertEquals(banner, changesBanner.getBackground().getRGB());
            // For example, #102030 would give (16 + 32 + 48) / 765, about 0.13, far below this
            // threshold.
            assertTrue(brightness(banner) > 0.8, "a pale banner, got " + banner);
            // The first child of the info banner is a Label and of the changes banner a
            // StyledText; both must take the banner background and dark text.
            final Label label = (Label) infoBanner.getChildren()[0];
            final StyledText text = (StyledText) changesBanner.getChildren()[0];
            for (Control onBanner : new Control[]{label, text}) {
                assertEquals(banner, onBanner.getBackground().getRGB(), onBanner + " on the banner");
                assertTrue(brightness(onBanner.getForeground().getRGB()) < 0.4, onBanner + " readable");
            }
        } finally {
            shell.dispose();
            if (ownDisplay) {
                display.dispose();
            }
        }
    }

    @Test
    void theDarkThemeChosenInTheSettingsShowsLightTextOnDarkWindowsListsBannersAndDiffs() {
        final boolean ownDisplay = Display.getCurrent() == null;
        final Display display = Display.getDefault();
        try {
            final ThemeManager dark = new ThemeManager(ThemeKeys.buildTheme(display, "dark"));
            final ThemeManager light = new ThemeManager(ThemeKeys.buildTheme(display, "light"));

            // Each pair is a background key followed by the foreground key drawn on it.
            final String[][] pairs = {
                    {"shell.background", "shell.foreground"},
                    {"styledText.background", "styledText.foreground"},
                    {"table.background", "table.foreground"},
                    {"diff.added.line", "diff.foreground"},
                    {"graph.branch.local", "graph.text"},
                    {"agent.output.header.background", "agent.output.header.foreground"},
            };
            for (String[] pair : pairs) {
                // The dark theme needs a dark background with light text, while the light theme's
                // background for the same key must be light.
                assertTrue(brightness(dark.getColor(pair[0]).getRGB()) < 0.35, pair[0] + " dark");
                assertTrue(brightness(dark.getColor(pair[1]).getRGB()) > 0.6, pair[1] + " light on it");
                assertTrue(brightness(light.getColor(pair[0]).getRGB()) > 0.6, pair[0] + " of the light theme");
            }
            // The banner skin-class variant of composite.background is dark in the dark theme as
            // well.
            assertTrue(brightness(dark.getColor("composite.background", "banner", null).getRGB()) < 0.35);
            // keys only the light table defines still resolve, through the redefined system colours
            assertTrue(brightness(dark.getColor("selection.background.focused").getRGB()) < 0.6);
            // Building the theme without a name matches the light theme for this key.
            assertEquals(new ThemeManager(ThemeKeys.buildTheme(display)).getColor("tabFolder.hover").getRGB(),
                    light.getColor("tabFolder.hover").getRGB());
        } finally {
            if (ownDisplay) {
                display.dispose();
            }
        }
    }

    @Test
    void aSelectedRowOfAThemedListKeepsTheSelectionColours() {
        final boolean ownDisplay = Display.getCurrent() == null;
        final Display display = Display.getDefault();
        final ThemeManager theme = new ThemeManager(ThemeKeys.buildTheme(display));
        new ThemeBinder(display).setTheme(theme);
        final Shell shell = new Shell(display);
        try {
            shell.setLayout(new FillLayout());
            final org.eclipse.swt.widgets.Table table = new org.eclipse.swt.widgets.Table(shell, org.eclipse.swt.SWT.SINGLE);
            // Skin class gray, so the expected colours below are the gray variants.
            ControlThemes.setSkinClass("gray", table);
            new org.eclipse.swt.widgets.TableItem(table, 0).setText("master");
            new org.eclipse.swt.widgets.TableItem(table, 0).setText("feature");
            table.setSelection(0);
            shell.setSize(300, 200);
            shell.open();
            shell.reskin(org.eclipse.swt.SWT.ALL);
            // Draining repeatedly also handles events posted while earlier ones ran, such as
            // repaints after the reskin, before pixels are read.
            for (int i = 0; i < 20; i++) {
                while (display.readAndDispatch()) {
                }
            }

            // Copies what the table painted into an image through GC.copyArea; the image is
            // disposed as soon as its pixel data is taken.
            final org.eclipse.swt.graphics.Image image = new org.eclipse.swt.graphics.Image(display, table.getSize().x, table.getSize().y);
            final org.eclipse.swt.graphics.GC gc = new org.eclipse.swt.graphics.GC(table);
            gc.copyArea(image, 0, 0);
            gc.dispose();
            final org.eclipse.swt.graphics.ImageData pixels = image.getImageData();
            image.dispose();
            // Samples 20 pixels left of the right edge and 2 pixels below the top of each row.
            final int x = table.getSize().x - 20;
            final RGB selectedRow = pixels.palette.getRGB(pixels.getPixel(x, table.getItem(0).getBounds().y + 2));
            final RGB otherRow = pixels.palette.getRGB(pixels.getPixel(x, table.getItem(1).getBounds().y + 2));
            assertEquals(theme.getColor("table.background", "gray", null).getRGB(), otherRow);
            // The selected row must paint the gray selection background rather than the table
            // background.
            assertEquals(theme.getColor(ColorKeys.selectionBackground(false), "gray", null).getRGB(), selectedRow);
        } finally {
            shell.dispose();
            if (ownDisplay) {
                display.dispose();
            }
        }
    }

    /**
     * 0 is black and 1 white; 765 is 3 × 255, the largest possible channel sum.
     */
    private static double brightness(RGB rgb) {
        return (rgb.red + rgb.green + rgb.blue) / 765.0;
    }
}
