package com.miratra.norterex;

import java.util.ArrayList;
import java.util.List;

import norterex.AbstractWindow;
import norterex.Action2;
import norterex.ActionRegistry;
import norterex.AsyncDiffLauncher;
import norterex.LaunchOptions;
import norterex.MenuContext;
import norterex.Page;
import norterex.PreferencesOrigin;
import norterex.Tab;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/** The actions of a standard window, made when its shell opens; its MenuBuilder puts them into the menus. */
public final class StandardActions {
    @NotNull
    private final AppContext app;

    public StandardActions(@NotNull AppContext app) {
        this.app = app;
    }

    /**
     * The program's actions in the window's menus: Preferences and About (the dialogs the program has, owned by the
     * window), Exit (closes the program's windows) and the window's own maximize, minimize and full screen.
     */
    @NotNull
    public List<Action2> createActions(@NotNull Tab window) {
        final List<Action2> actions = new ArrayList<>();
        final Action2 preferences = Action2.create("Preferences", () ->
                app.getPreferencesOpener().openForOrigin(PreferencesOrigin.MAIN_WINDOW, window.getErrorReporter()));
        preferences.bindTo(ActionIds.preferences);
        actions.add(preferences);
        // the program ends when its last window closes (each window asks first if it has to)
        final Action2 exit = Action2.create("Exit", () -> {
            for (Page page : List.copyOf(app.getTabBar().getItems())) {
                if (page instanceof AbstractWindow open && !open.isDisposed()) {
                    open.closeWindow();
                }
            }
        });
        exit.bindTo(ActionIds.exit);
        actions.add(exit);
        // the About dialog, as the program opens it: one at a time for the window, with its update log
        final AsyncDiffLauncher aboutLauncher = new AsyncDiffLauncher(true, new LaunchOptions(window.getShell()), app.getLicense(), null,
                                                                      app.getExecutor());
        final Action2 about = Action2.create("About", () -> aboutLauncher.start(window.getErrorReporter()));
        about.bindTo(ActionIds.about);
        actions.add(about);

        final Shell shell = window.getShell();
        final Action2 maximize = Action2.create("Maximize", () -> shell.setMaximized(!shell.getMaximized()));
        maximize.bindTo(AbstractWindow.maximizeAction);
        actions.add(maximize);
        final Action2 minimize = Action2.create("Minimize", () -> shell.setMinimized(true));
        minimize.bindTo(AbstractWindow.minimizeAction);
        actions.add(minimize);
        if (AbstractWindow.fullScreenSupported) {
            final Action2 fullScreen = Action2.create("Full Screen", () -> shell.setFullScreen(!shell.getFullScreen()));
            fullScreen.bindTo(AbstractWindow.fullScreenAction);
            actions.add(fullScreen);
        }
        return actions;
    }

    /**
     * Registers the labels of the menu items the window has actions for: each item still labelled with its id gets the
     * text of the window's action. With {@code windowActions}, also the window's own items (maximize, minimize, full
     * screen).
     */
    public static void register(boolean windowActions, @NotNull ActionRegistry registry, @NotNull MenuContext context) {
        for (ActionRegistry.Entry entry : registry.getEntries()) {
            final Action2 action = context.getAction(entry.getId());
            if (action != null && action.getText() != null && entry.getLabel().equals(entry.getId().getActionId())) {
                registry.register(entry.getId(), action.getText());
            }
        }
        if (windowActions) {
            AbstractWindow.addWindowMenu(registry);
            AbstractWindow.addFullScreenMenuItem(registry);
        }
    }
}
