package norterex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.jetbrains.annotations.NotNull;

/** The base colours of the theme and the arithmetic that derives others from them. */
public final class ColorUtil {
    /** Theme keys. */
    public static final String textKey = "text";
    public static final String DEFAULT_COLOR = textKey;
    public static final String SECONDARY = "secondary";

    public static final Color TEXT = rgb(0x000000);
    public static final Color LOCAL_TEXT = rgb(0x0000a0);
    /** The foreground on coloured badges. */
    public static final Color CONTRAST = rgb(0xffffff);
    public static final Color INFO = rgb(0x0060c0);
    public static final Color WARNING = rgb(0xc08000);
    public static final Color ERROR = rgb(0xd00000);
    public static final Color GOOD = rgb(0x00a000);
    public static final Color BAD = rgb(0xd00000);
    public static final Color SUCCESS = rgb(0x00a040);
    public static final Color PENDING = rgb(0x808080);
    public static final Color AHEAD = rgb(0x0060c0);
    public static final Color ANCHOR = rgb(0xff8000);
    public static final Color CONNECTOR = rgb(0xa0a0a0);
    public static final Color DARK = rgb(0x404040);
    public static final Color LIGHT = rgb(0xc0c0c0);

    private ColorUtil() {
    }

    @NotNull
    public static Color rgb(int rgb) {
        return fromRgb(rgb);
    }

    @NotNull
    public static Color fromRgb(int rgb) {
        return new Color((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
    }

    public static int rgbValue(@NotNull Color color) {
        return (color.getRed() << 16) | (color.getGreen() << 8) | color.getBlue();
    }

    @NotNull
    public static Color gray(int level) {
        return new Color(level, level, level);
    }

    /** The colour the ratio of the way from the first to the second. */
    @NotNull
    public static Color blend(@NotNull Color from, @NotNull Color to, double ratio) {
        return new Color(mix(from.getRed(), to.getRed(), ratio), mix(from.getGreen(), to.getGreen(), ratio),
                         mix(from.getBlue(), to.getBlue(), ratio));
    }

    @NotNull
    public static Color derive(@NotNull Color color, float weight, float absoluteWeight) {
        return fromRgb(deriveRgb(color.getRGB(), weight, absoluteWeight));
    }

    /**
     * Keeps the hue; the saturation is multiplied by the weight and the distance from white by
     * the absolute weight, so weights below 1 make a paler colour.
     */
    public static int deriveRgb(@NotNull RGB rgb, float weight, float absoluteWeight) {
        final float[] hsb = rgb.getHSB();
        final float saturation = clamp(hsb[1] * weight);
        final float brightness = clamp(1 - (1 - hsb[2]) * absoluteWeight);
        final RGB derived = new RGB(hsb[0], saturation, brightness);
        return (derived.red << 16) | (derived.green << 8) | derived.blue;
    }

    /** Multiplies saturation and brightness by the factors. */
    @NotNull
    public static Color adjust(@NotNull Color color, float saturationFactor, float brightnessFactor) {
        final float[] hsb = color.getRGB().getHSB();
        return new Color(new RGB(hsb[0], clamp(hsb[1] * saturationFactor), clamp(hsb[2] * brightnessFactor)));
    }

    /** Appends the colour as six hex digits. */
    public static void appendHex(@NotNull Color color, @NotNull StringBuilder sb) {
        sb.append('#').append(Strings.toHex(rgbValue(color), 6));
    }

    private static int mix(int from, int to, double ratio) {
        return (int) Math.round(from + (to - from) * ratio);
    }

    private static float clamp(float value) {
        return Math.max(0, Math.min(1, value));
    }
}
