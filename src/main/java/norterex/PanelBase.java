package norterex;

import java.io.IOException;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A window with the three-way merge panel of one conflicted file: ours left, the merge result in the middle, theirs
 * right; the changes are taken through the gutters, the panes' context menus or Ctrl+Shift+Left/Right, and Save (Ctrl+S)
 * hands the result to the content handler; closing it with the result edited since asks to save it first. The "base"
 * variant shows the common base in the middle, read-only. Its size is remembered under its id.
 */
abstract class PanelBase implements PanelOwner {
    @NotNull
    private final String title;
    private final boolean isBase;
    @Nullable
    private final Action2 onFocused;
    @NotNull
    private final ConfigStore panelSettings;
    @NotNull
    private final Page window;
    @NotNull
    private final PanelEnvironment settings;
    @NotNull
    private final String id;
    @Nullable
    private Shell shell;
    // shows the sides of the last compare again (refresh)
    @Nullable
    private Runnable shownCompare;
    @Nullable
    private ConflictMergePanel panel;
    @Nullable
    private Label status;
    @Nullable
    private ErrorReporter reporter;
    @Nullable
    private Composite buttons;
    // the shown file and its result as last opened or saved (null: none to ask about at closing)
    @Nullable
    private String fileName;
    @Nullable
    private String savedText;

    PanelBase(@NotNull String title, boolean isBase, @Nullable Action2 onFocused, @NotNull ConfigStore panelSettings, @NotNull Page window,
              @NotNull PanelEnvironment settings, @NotNull String id) {
        this.title = title;
        this.isBase = isBase;
        this.onFocused = onFocused;
        this.panelSettings = panelSettings;
        this.window = window;
        this.settings = settings;
        this.id = id;
    }

    /** Makes the window (not shown yet). */
    protected void initialize() {
        shell = new Shell(Display.getDefault(), SWT.SHELL_TRIM);
        shell.setText(title);
        shell.setData("norterex.panel", id);
        reporter = Cleanup.getShellTrackers().create(shell);
        CompareIcons.init();
        shell.setSize(panelSettings.getInt(id + ".width", 1100), panelSettings.getInt(id + ".height", 650));
        shell.addListener(SWT.Activate, e -> {
            if (onFocused != null) {
                onFocused.run();
            }
        });
        shell.addListener(SWT.Close, e -> {
            final Point size = shell.getSize();
            panelSettings.setInt(id + ".width", size.x);
            panelSettings.setInt(id + ".height", size.y);
            askToSave(e);
        });
        shell.addListener(SWT.Dispose, e -> dispose());
        initShell(shell);
    }

    /** Fills the window: the buttons row, the merge panel and the status line. */
    protected void initShell(@NotNull Shell shell) {
        shell.setLayout(new GridLayout(1, false));
        buttons = new Composite(shell, SWT.NONE);
        buttons.setLayout(new GridLayout(4, false));
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        final Action2 saveAction = Action2.create("Save", this::save);
        saveAction.setKeyStroke(KeyStroke.of(SWT.MOD1, 's'));
        final ActionSource actions = () -> isBase ? List.of() : List.of(saveAction);
        panel = new ConflictMergePanel(shell, !isBase, actions, settings, this,
                                       "Ours (local)", isBase ? "Common base" : "Result (a conflict shows the common base)", "Theirs (remote)");
        final Button takeLeft = button(buttons, "Take Left", () -> panel.applyChange(true));
        final Button takeRight = button(buttons, "Take Right", () -> panel.applyChange(false));
        button(buttons, "Next Conflict", () -> panel.selectNextUnresolved());
        final Button save = button(buttons, "Save", this::save);
        for (Button button : new Button[]{takeLeft, takeRight, save}) {
            button.setEnabled(!isBase);
        }
        status = new Label(shell, SWT.NONE);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        panel.addStatusListener(this::showStatus);
        panel.addGroupListener(controller -> showStatus());
        installCompareMenus(shell);
    }

    /** The compare window's menu bar: Edit, View and Navigate with the actions CompareActionSetup binds on the merge panel. */
    private void installCompareMenus(@NotNull Shell shell) {
        final ActionRegistry registry = new ActionRegistry();
        CompareActionSetup.registerEditActions(null, registry);
        CompareActionSetup.registerViewActions(null, registry);
        CompareActionSetup.registerAllActions(null, registry);
        final ActionBinder binder = new ActionBinder(new AcceleratorRegistry(registry));
        final Menu2 edit = CompareActionSetup.buildEditMenu("Edit", !isBase, registry, binder);
        final Menu2 view = new Menu2("View");
        CompareActionSetup.buildViewMenu(view, registry, binder);
        final Menu2 navigate = CompareActionSetup.buildNavigationMenu("Navigate", registry, binder);
        final ViewSession session = new ViewSession(CompareOptions.DEFAULT_OPTIONS, false);
        CompareActionSetup.installActions(panel, () -> session, ViewState.NONE, reporter != null ? reporter : window.getErrorReporter(), binder, panelSettings);
        final Menu bar = new Menu(shell, SWT.BAR);
        for (Menu2 menu : List.of(edit, view, navigate)) {
            final MenuItem cascade = new MenuItem(bar, SWT.CASCADE);
            cascade.setText(menu.getTitle());
            final Menu dropDown = new Menu(shell, SWT.DROP_DOWN);
            cascade.setMenu(dropDown);
            menu.fill(dropDown, binder, registry);
        }
        shell.setMenuBar(bar);
    }

    /** Applies the text component settings anew (the font through the panel's registration). */
    protected void applySettings() {
        if (panel != null && !panel.isDisposed()) {
            settings.unregister(panel);
            settings.register(panel);
        }
    }

    protected void dispose() {
        if (panel != null) {
            settings.unregister(panel);
            panel.disposeFont();
        }
    }

    @Override
    public void bind(@NotNull AbstractMergePanel panel) {
        if (shell != null && !shell.isDisposed()) {
            shell.setData("norterex.mergePanel", panel);
        }
    }

    /** Shows the file's three sides (the result computed from them) in the window and opens it. */
    void open(@NotNull String fileName, @NotNull String base, @NotNull String ours, @NotNull String theirs, @Nullable PanelContentHandler onSave) {
        open(fileName, base, ours, theirs, onSave, Language.None);
    }

    private void open(@NotNull String fileName, @NotNull String base, @NotNull String ours, @NotNull String theirs, @Nullable PanelContentHandler onSave,
                      @NotNull Language language) {
        final ThreeWayMerge merge = new ThreeWayMerge(base, ours, theirs);
        shell.setText(fileName + " - " + title);
        panel.getLeftPane().setText(ours);
        panel.getRightPane().setText(theirs);
        panel.getMergeSource().setText(isBase ? base : merge.getMerged());
        this.fileName = fileName;
        savedText = isBase ? null : panel.getMergeSource().getText();
        if (onSave != null) {
            panel.setContentHandler(onSave);
        }
        panel.applyState(isBase ? new ThreeWayMerge(base, base, base).toState(language) : merge.toState(language), false, true, this::showStatus);
        shell.open();
        shell.layout(true, true);
        panel.reset();
        panel.saveState();
        panel.selectNextUnresolved();
        showStatus();
    }

    /** Adds a button running the action at the end of the window's buttons row. */
    void addButton(@NotNull String text, @NotNull Action2 action) {
        if (isDisposed() || buttons == null) {
            return;
        }
        ((GridLayout) buttons.getLayout()).numColumns++;
        button(buttons, text, action::run);
        buttons.getParent().layout(true, true);
    }

    /** Opens the window; compare shows the sides in it. */
    void open() {
        if (!isDisposed()) {
            shell.open();
        }
    }

    /**
     * Shows the sides read from the source: left the file the window was made for (its title), right and the common
     * base in the middle, under the window title's {@code title}; the language is the panes' (null: none).
     */
    void compare(@NotNull SourceInfo source, @NotNull String rightPath, @NotNull String basePath, @NotNull String title,
                 @Nullable PanelContentHandler onSave, @Nullable Language language) {
        shownCompare = () -> {
            open(source.getName(), source.read(basePath), source.read(this.title), source.read(rightPath), onSave, language != null ? language : Language.None);
            shell.setText(source.getName() + " - " + title);
        };
        shownCompare.run();
    }

    /** Reads the sides of the last compare again. */
    void refresh() {
        if (shownCompare != null && !isDisposed()) {
            shownCompare.run();
        }
    }

    boolean isDisposed() {
        return shell == null || shell.isDisposed();
    }

    void activate() {
        if (!isDisposed()) {
            shell.setActive();
        }
    }

    void close() {
        if (!isDisposed()) {
            shell.close();
        }
    }

    @Nullable
    ConflictMergePanel getPanel() {
        return panel;
    }

    private void save() {
        if (panel == null || panel.contentHandler == null) {
            return;
        }
        try {
            panel.contentHandler.save(panel.getMergeSource().getText());
            savedText = panel.getMergeSource().getText();
        } catch (IOException e) {
            ErrorDialogs.showMessage("sgConflictSolverSave", "Save", "The merge result could not be saved.", e.getMessage(), true,
                                     reporter != null ? reporter : window.getErrorReporter());
        }
    }

    // the result edited since it was opened or saved: the window stays open and asks to save it (the save's question then closes
    // the window), to discard it (the window closes) or to cancel
    private void askToSave(@NotNull org.eclipse.swt.widgets.Event e) {
        if (panel == null || savedText == null || savedText.equals(panel.getMergeSource().getText())) {
            return;
        }
        e.doit = false;
        final boolean[] saving = {false};
        new SaveChangesDialog("sgConflictSolverSaveChanges", true, reporter != null ? reporter : window.getErrorReporter()) {
            {
                addSection(fileName, true, false, null);
            }

            @Override
            protected void onSave() {
                saving[0] = true;
                save();
            }
        }.show(option -> {
            if (option == 2 && !saving[0] && !isDisposed()) {
                savedText = null;
                shell.close();
            }
        });
    }

    private void showStatus() {
        if (status == null || status.isDisposed() || panel == null || isBase) {
            return;
        }
        status.setText(panel.hasUnresolved() ? "Conflicts remain: take the left or the right side of each red change."
                                             : "All conflicts solved: Save writes the result.");
        status.getParent().layout(new org.eclipse.swt.widgets.Control[]{status});
    }

    @NotNull
    private Button button(@NotNull Composite parent, @NotNull String text, @NotNull Runnable runnable) {
        final Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, e -> {
            runnable.run();
            if (panel != null && !panel.isDisposed()) {
                panel.refreshAll();
                showStatus();
            }
        });
        return button;
    }
}
