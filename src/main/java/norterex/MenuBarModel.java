package norterex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.jetbrains.annotations.NotNull;

/**
 * The model of a window's menu bar: its menus in order, the first of them the toolbar, and the menus of the window's
 * panes, which the bar doesn't show. {@link #build} makes the shell's menu bar and toolbar from it.
 */
public final class MenuBarModel {
    private final List<Menu2> menus = new ArrayList<>();
    private final List<Menu2> paneMenus = new ArrayList<>();

    public void add(@NotNull Menu2 menu) {
        menus.add(menu);
    }

    /** A menu of the model that the bar doesn't show (a pane's menu). */
    @NotNull
    public Menu2 createMenu(@NotNull String title) {
        final Menu2 menu = new Menu2(title);
        paneMenus.add(menu);
        return menu;
    }

    /** The bar's menus, the toolbar first. */
    @NotNull
    public List<Menu2> getMenus() {
        return List.copyOf(menus);
    }

    /** The bar's menus and the panes' menus. */
    @NotNull
    public List<Menu2> getAllMenus() {
        final List<Menu2> all = new ArrayList<>(menus);
        all.addAll(paneMenus);
        return all;
    }

    /**
     * Makes the shell's menu bar, a menu for each of the model's menus after the first, and the toolbar from the first,
     * above the shell's content. Each item runs the action that the context finds for its id and is disabled while
     * there is none.
     */
    public void build(@NotNull MenuContext context, @NotNull PlaceholderMap placeholders, @NotNull Shell shell) {
        final Menu bar = new Menu(shell, SWT.BAR);
        for (Menu2 menu : menus.subList(1, menus.size())) {
            final MenuItem item = new MenuItem(bar, SWT.CASCADE);
            item.setText(menu.getTitle());
            final Menu dropDown = new Menu(shell, SWT.DROP_DOWN);
            item.setMenu(dropDown);
            menu.fill(dropDown, context, placeholders);
        }
        shell.setMenuBar(bar);

        final Control[] children = shell.getChildren();
        final ToolBar toolBar = new ToolBar(shell, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        if (children.length > 0) {
            toolBar.moveAbove(children[0]);
        }
        menus.getFirst().fillToolBar(toolBar, context);
        shell.layout(true, true);
    }
}
