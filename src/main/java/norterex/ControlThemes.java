/*
 * Keeps theme state in SWT widget data slots: a skin class, saved original colors and a theme
 * handler per control, and one color theme per display. The display's theme must be installed with
 * setColorTheme before getColorTheme or applySkinClass run, since both fail the check on a missing
 * theme. The find and getThemeColor lookups return null instead. Colors are resolved by skin class
 * first, then by plain key.
 */
package norterex;

import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** @noinspection WeakerAccess*/
public final class ControlThemes {
    @Nullable
    public static String getSkinClass(final Control control) {
        // Reads the skin class stored under the SWT skin data key, normalized by
        // Strings.trimToNull; an unset key gives null.
        return Strings.trimToNull(
                ClassLocator.cast(
                        control.getData("org.eclipse.swt.skin.class"),
                        String.class));
    }

    public static void setSkinClass(@Nullable final String className,
                                    @NotNull final Control control) {
        final String currentClassName = getSkinClass(control);
        // Comparing against the normalized current value skips redundant setData calls, including
        // setting null on a control that has no class.
        if (Objects.equals(className, currentClassName)) {
            return;
        }
        control.setData("org.eclipse.swt.skin.class", className);
    }

    public static void applySkinClass(@Nullable final String className,
                                      @NotNull final Control contrl) {
        // Must run on the EDT. The new class is stored before the theme check, so a display whose
        // theme is not a ThemeManager fails after the control already carries the class.
        Cleanup.assertEdt();
        setSkinClass(className, contrl);
        final ThemeManager tmanager = Check.check(ClassLocator.cast(
                getColorTheme(contrl.getDisplay()), ThemeManager.class));
        tmanager.styleTextControl(contrl);
    }

    public static Color getPreviousBackground(@NotNull final Control control) {
        final Color prevBackground = ClassLocator.cast(
                control.getData("background.prev"),
                Color.class);
        // Falls back to the current background when setBackupBackground has saved no original.
        return prevBackground != null ? prevBackground : control.getBackground();
    }

    public static Color getPreviousForeground(@NotNull final Control control) {
        final Color prevForeground = ClassLocator.cast(
                control.getData("foreground.prev"),
                Color.class);
        return prevForeground != null ? prevForeground : control.getForeground();
    }

    public static void setBackupBackground(@NotNull final Color background,
                                           @NotNull final Control control) {
        // Only the first override saves the original: after setting red and then blue, the saved
        // color is still the one from before red.
        if (control.getData("background.prev") == null) {
            control.setData("background.prev", control.getBackground());
        }
        control.setBackground(background);
    }

    public static void setBackupForeground(@NotNull final Color foreground,
                                           @NotNull final Control control) {
        // Same first-call-only backup as for the background.
        if (control.getData("foreground.prev") == null) {
            control.setData("foreground.prev", control.getForeground());
        }
        control.setForeground(foreground);
    }

    @NotNull
    public static ThemeProvider getColorTheme(@NotNull final Display display) {
        // Fails the check rather than returning null when no theme was installed on the display.
        return Check.check(ClassLocator.cast(
                display.getData("colorTheme"), ThemeProvider.class));
    }

    @Nullable
    public static Color getThemeColor(final String key,
                                      @NotNull final Control control) {
        final ThemeProvider colorTheme = ClassLocator.cast(
                control.getDisplay().getData("colorTheme"),
                ThemeProvider.class);
        // Without a theme there is nothing to resolve, so the result is null; otherwise a color
        // specific to the skin class wins, and the plain key is the fallback.
        if (colorTheme != null) {
            final String className = getSkinClass(control);
            if (className != null) {
                final Color color = colorTheme.getColor(
                        key, className, null);
                if (color != null) {
                    return color;
                }
            }
            return colorTheme.getColor(key);
        }
        return null;
    }

    @Nullable
    public static Color findThemeColor(final String key,
                                       @NotNull final Display display) {
        final ThemeProvider colorTheme = ClassLocator.cast(
                display.getData("colorTheme"),
                ThemeProvider.class);
        // Uses the three-argument lookup with no skin class, so class-specific variants are never
        // consulted.
        return colorTheme != null ?
                colorTheme.getColor(key, null, null) :
                null;
    }

    @NotNull
    public static Color getThemeColorOrDefault(final String key,
                                               @NotNull final Display display) {
        Color color = findThemeColor(key, display);
        if (color == null) {
            // Report the missing theme color and fall back to a system color.
            new Throwable().printStackTrace();
            // The fallback is SWT's magenta system color, so the result is never null.
            color = display.getSystemColor(SWT.COLOR_MAGENTA);
        }
        return color;
    }

    public static void setThemeHandler(@NotNull final Control control,
                                       @NotNull final ThemeHandler themeHandler) {
        // A control may carry only one handler; a second call fails the check.
        Check.check(control.getData("themeHandler") == null);
        control.setData("themeHandler", themeHandler);
    }

    public static boolean applyTheme(@NotNull final Control control,
                                     @NotNull final ThemeManager themeManager) {
        final Object themeHandlerData = control.getData("themeHandler");
        // Returns whether a handler was found and applied, so callers can tell handled controls
        // from unhandled ones.
        if (themeHandlerData instanceof ThemeHandler themeHandler) {
            themeHandler.applyTheme(themeManager);
            return true;
        }
        return false;
    }

    static void setColorTheme(@NotNull final Display display,
                              @NotNull final ThemeProvider colorTheme) {
        // A display's color theme is set once; replacing it fails the check.
        Check.check(display.getData("colorTheme") == null);
        display.setData("colorTheme", colorTheme);
    }
}
