/*
 * Hands the main window's toolbar its button images through fifteen public static accessors that
 * take no arguments and keep no state; each one delegates to image(), so the only input that
 * decides what a button gets is the size passed to the shared ImageRegistry instance.
 */
package com.miratra.norterex;

import org.eclipse.swt.graphics.Image;
import org.jetbrains.annotations.NotNull;

import norterex.ImageRegistry;

/** The main window's toolbar button images, as blank placeholders of their size. */
public final class ToolbarIcons {
    /**
     * Edge length in pixels, used for both width and height, so every toolbar image is requested
     * as a 24 by 24 square and changing it resizes all buttons at once.
     */
    private static final int SIZE = 24;

    private ToolbarIcons() {
    }

    @NotNull
    public static Image discoverWindows() {
        return image();
    }

    @NotNull
    public static Image openSubmodule() {
        return image();
    }

    @NotNull
    public static Image localFiles() {
        return image();
    }

    @NotNull
    public static Image history() {
        return image();
    }

    @NotNull
    public static Image agents() {
        return image();
    }

    @NotNull
    public static Image refresh() {
        return image();
    }

    @NotNull
    public static Image checkout() {
        return image();
    }

    @NotNull
    public static Image featureStart() {
        return image();
    }

    @NotNull
    public static Image featureIntegrate() {
        return image();
    }

    @NotNull
    public static Image featureFinish() {
        return image();
    }

    @NotNull
    public static Image merge() {
        return image();
    }

    @NotNull
    public static Image rebase() {
        return image();
    }

    @NotNull
    public static Image cherryPick() {
        return image();
    }

    @NotNull
    public static Image addBranch() {
        return image();
    }

    @NotNull
    public static Image addTag() {
        return image();
    }

    @NotNull
    private static Image image() {
        return ImageRegistry.getInstance().get(SIZE, SIZE);
    }
}
