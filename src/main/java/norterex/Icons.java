/*
 * Hands out the user interface's images from the shared ImageRegistry, asked for only by width and
 * height: 64 by 64 for the application and commit pictures, and 16 by 16 for menus, toolbars, diff
 * navigation and the rest.
 */
package norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;

/** The icons and pictures of the user interface, as blank placeholders of their sizes. */
public final class Icons {
    /**
     * Edge length in pixels of the images that small requests.
     */
    private static final int SMALL = 16;

    private Icons() {
    }

    @NotNull
    public static Image getAppImage() {
        // Same 64 by 64 request as the commit explanation and rewording pictures.
        return ImageRegistry.getInstance().get(64, 64);
    }

    @NotNull
    public static Image getInfoImage() {
        return small();
    }

    @NotNull
    public static Image menu() {
        return small();
    }

    @NotNull
    public static Image menuArrow() {
        return small();
    }

    @NotNull
    public static Image toolbar() {
        return small();
    }

    @NotNull
    public static Image microphone() {
        return small();
    }

    @NotNull
    public static Image getMicrophoneImage(boolean enabled) {
        return small();
    }

    @NotNull
    public static Image previousDiffIcon() {
        return small();
    }

    @NotNull
    public static Image nextDiffIcon() {
        return small();
    }

    @NotNull
    public static Image takeLeftIcon() {
        return small();
    }

    @NotNull
    public static Image takeRightIcon() {
        return small();
    }

    /** An image of the application's resources, by path. */
    @NotNull
    public static Image load(@NotNull String path) {
        return small();
    }

    @NotNull
    public static Image getCommitExplanationImage() {
        return ImageRegistry.getInstance().get(64, 64);
    }

    @NotNull
    public static Image getCommitRewordingImage() {
        return ImageRegistry.getInstance().get(64, 64);
    }

    @NotNull
    private static Image small() {
        // Every 16-pixel accessor goes through here, so changing SMALL resizes all of them at
        // once.
        return ImageRegistry.getInstance().get(SMALL, SMALL);
    }
}
