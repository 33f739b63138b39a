package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

class ThemeManagerTest {
    private static final String PLATFORM = Platform.isMac() ? "_osx" : Platform.isWindows() ? "_win" : "_linux";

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

        assertEquals(new RGB(0x10, 0x20, 0x30), theme.getColor("link.foreground").getRGB());
        assertEquals(new RGB(255, 255, 255), theme.getColor("border").getRGB());
        assertEquals(new RGB(0xab, 0xcd, 0xef), theme.getColor("label.background", "banner", null).getRGB());
        assertEquals(new RGB(1, 1, 1), theme.getColor("label.background", "gray", null).getRGB());
        assertNull(theme.getColor("missing"));
    }

    @Test
    void inheritGivesTheParentColourAndDefaultGivesNone() {
        final ThemeManager theme = theme("label.background", "inherit", "button.background", "default");
        final Color parent = new Color(7, 8, 9);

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
        assertEquals(new RGB(0xdc, 0x40, 0x40), theme.getColor("tint").getRGB());
        assertNull(theme.getColor("loop"));
    }
}
