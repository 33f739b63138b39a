/*
 * Tests the UI base layer against the default display. Before each test a ThemeManager is
 * installed through ThemeBinder; after each test Cleanup runs and the display is disposed. The
 * first test builds a shell with a skinned banner and a logo, and a Help menu that Menu2 fills
 * through an ActionRegistry with an About action that opens a ConfirmDialog. It checks the theme
 * colours and the logo, that choosing About opens the dialog as the owner's active child, and that
 * pressing Show reports CONFIRMED and closes it. The other tests check that a dialog stays on
 * screen and that a late worker creates no display.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.miratra.norterex.ActionIds;
import com.miratra.norterex.ThemeKeys;

/** A themed window with a menu bar: its About item runs the bound action, which asks for confirmation. */
class UiFoundationTest {
    private Display display;
    private ThemeManager theme;

    @BeforeEach
    void startUi() {
        display = Display.getDefault();
        // The theme is built for this display and installed before any widget exists, so the
        // background checks below can compare widgets with theme colours.
        theme = new ThemeManager(ThemeKeys.buildTheme(display));
        new ThemeBinder(display).setTheme(theme);
    }

    @AfterEach
    void stopUi() {
        Cleanup.runAll();
        display.dispose();
    }

    @Test
    void menuItemRunsTheBoundActionWhoseConfirmDialogAnswersTheClickedButton() {
        final Shell window = new Shell(display);
        final ErrorReporter owner = Cleanup.getShellTrackers().create(window);
        window.setLayout(new FillLayout());
        final Composite banner = new Composite(window, SWT.NONE);
        // The "banner" skin class is what makes the composite take the banner-specific
        // composite.background colour checked below.
        ControlThemes.setSkinClass("banner", banner);
        final Label logo = new Label(banner, SWT.NONE);
        logo.setImage(Icons.getAppImage());

        final List<Integer> answers = new ArrayList<>();
        // A one-element array lets the action's lambda hand the dialog it creates back to the
        // test.
        final ConfirmDialog[] dialog = new ConfirmDialog[1];
        final Action2 about = Action2.create("About", () -> {
            dialog[0] = new ConfirmDialog("sgTest", "About", "Show the product details?", null, "Show", false, owner);
            // Each button answer is appended to answers; show returns at once here, since the test
            // carries on after the Selection.
            dialog[0].show(answers::add);
        });
        about.bindTo(ActionIds.about);

        final ActionRegistry registry = new ActionRegistry();
        registry.register(ActionIds.about, "About");
        final Menu2 help = new Menu2("Help");
        // addAction records only the id; the SWT item is made by fill(), whose resolver returns
        // the About action for its id and null for any other.
        help.addAction(ActionIds.about, null, registry);
        final Menu bar = new Menu(window, SWT.BAR);
        window.setMenuBar(bar);
        final MenuItem helpItem = new MenuItem(bar, SWT.CASCADE);
        helpItem.setText(help.getTitle());
        final Menu helpMenu = new Menu(window, SWT.DROP_DOWN);
        helpItem.setMenu(helpMenu);
        help.fill(helpMenu, id -> id == about.getId() ? about : null, registry);
        window.open();
        // flush() runs the pending events, so theming and layout are applied before colours are
        // read.
        flush();

        assertEquals(theme.getColor("shell.background").getRGB(), window.getBackground().getRGB());
        assertEquals(theme.getColor("composite.background", "banner", null).getRGB(), banner.getBackground().getRGB());
        final Image image = logo.getImage();
        assertEquals(64, image.getBounds().width);
        // A 64-pixel-wide logo whose corner pixel has alpha 0 shows that the image kept its
        // transparency.
        assertEquals(0, image.getImageData().getAlpha(0, 0));

        final MenuItem item = helpMenu.getItem(0);
        assertEquals("About", item.getText());
        // The Selection is sent directly instead of a click, and the flush afterwards lets the
        // dialog open.
        item.notifyListeners(SWT.Selection, new Event());
        flush();
        final Shell dialogShell = dialog[0].getShell();
        assertNotNull(dialogShell);
        assertTrue(dialog[0].isOpen());
        // The dialog's shell must be the shell the owner's tracker reports as its active child.
        assertEquals(dialogShell, owner.getActiveChildShell());
        assertEquals(theme.getColor("shell.background").getRGB(), dialogShell.getBackground().getRGB());

        // The Show button is found by its text anywhere inside the dialog shell.
        button(dialogShell, "Show").notifyListeners(SWT.Selection, new Event());
        flush();
        // Exactly one answer, CONFIRMED, must arrive, and the dialog shell must be disposed
        // afterwards.
        assertEquals(List.of(ConfirmDialog.CONFIRMED), answers);
        assertTrue(dialogShell.isDisposed());
    }

    @Test
    void aDialogOverAWindowNarrowerThanItStaysOnTheScreen() {
        final Shell window = new Shell(display);
        final ErrorReporter owner = Cleanup.getShellTrackers().create(window);
        // A window 120 pixels wide at the screen origin forces the dialog to be wider than its
        // owner.
        window.setBounds(0, 0, 120, 100);
        window.open();

        final ConfirmDialog dialog = new ConfirmDialog("sgTest", "Question",
                "The Git executable hasn't been configured in the Preferences.", null, "Open Preferences", false, owner);
        // show() is called without a consumer; the test only checks where the dialog lands.
        dialog.show();
        flush();

        final org.eclipse.swt.graphics.Rectangle screen = display.getPrimaryMonitor().getClientArea();
        final org.eclipse.swt.graphics.Rectangle bounds = dialog.getShell().getBounds();
        assertTrue(bounds.width > window.getBounds().width, bounds.toString());
        // Both the left and top edges and, on the next line, the right edge must lie inside the
        // primary monitor's client area.
        assertTrue(bounds.x >= screen.x && bounds.y >= screen.y, bounds + " within " + screen);
        assertTrue(bounds.x + bounds.width <= screen.x + screen.width, bounds + " within " + screen);
    }

    /** Rule: a worker handing the UI thread work after its window's display closed makes no display beside which none could start. */
    @Test
    void aWorkerEndingAfterTheDisplayClosedMakesNoDisplayOfItsOwn() throws Exception {
        // The first asyncExec runs while the display still exists, and flush() runs it.
        Cleanup.asyncExec(() -> {});
        flush();
        display.dispose();
        // The worker calls asyncExec only after dispose; findDisplay returning null for that
        // thread shows that no new Display was made for it.
        final Thread worker = new Thread(() -> Cleanup.asyncExec(() -> {}));
        worker.start();
        worker.join();
        assertNull(Display.findDisplay(worker));
    }

    /**
     * readAndDispatch returns false once no event is pending, so this loop drains the queue and
     * never sleeps.
     */
    private void flush() {
        while (display.readAndDispatch()) {
            // run what is pending
        }
    }

    /**
     * Walks the widget tree depth first and gathers every Label's text and, where present, its
     * image.
     */
    private static void collect(Composite parent, List<String> texts, List<Image> images) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Label label) {
                texts.add(label.getText());
                if (label.getImage() != null) {
                    images.add(label.getImage());
                }
            }
            if (child instanceof Composite composite) {
                collect(composite, texts, images);
            }
        }
    }

    /**
     * Depth-first search for the first Button whose text equals the given text; returns null when
     * no such button is in the subtree.
     */
    private static Button button(Composite parent, String text) {
        for (Control child : parent.getChildren()) {
            if (child instanceof Button button && text.equals(button.getText())) {
                return button;
            }
            if (child instanceof Composite composite) {
                final Button found = button(composite, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
