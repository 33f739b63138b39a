/*
 * Connects a display's skin events to a ThemeManager, and hands each widget being skinned to
 * applyTheme once a manager is set. setTheme expects to be called only once, since it asserts that
 * no manager is set yet. It binds the manager to the display, then reskins every open shell so
 * that widgets created earlier get themed too.
 */
package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Applies a theme to the widgets of a display whenever they are skinned.
 */
public final class ThemeBinder {
	private final Display display;

	private ThemeManager theme;

	public ThemeBinder(@NotNull Display display) {
		this.display = display;

		display.addListener(SWT.Skin, event -> {
			if (theme != null) {
				theme.applyTheme(event.widget);
			}
		});
	}

	public void setTheme(@NotNull ThemeManager colorScheme) {
		Check.assertTrue(this.theme == null);

		this.theme = colorScheme;

		colorScheme.bindDisplay(display);

		reskinAll();
	}

	private void reskinAll() {
		for (Shell shell : display.getShells()) {
			shell.reskin(SWT.ALL);
		}
	}
}
