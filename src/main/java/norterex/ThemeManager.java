/*
 * Resolves colour names from a ThemeColors table and applies the results to SWT widgets as they
 * are skinned. applyTheme picks a styling routine by widget class. Most routines go through
 * styleControl, which looks up '<name>.foreground' and '<name>.background', narrowed by the
 * control's skin class when it has one, and passes the colour to ControlThemes. Each lookup first
 * runs resolveAlias, which follows name-to-name chains and prefers platform-suffixed keys. It then
 * runs parseColorDepth, which reads hex values, 'inherit', 'default', derive(...) and blend(...).
 * bindDisplay stores the display that the system-colour fallbacks read, so it must run before any
 * control without a parent composite is styled.
 */
package norterex;

import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ThemeManager implements ThemeProvider {
	private static final Logger log = LoggerFactory.getLogger("theme");

	private final ThemeColors colors;

	private final String platformSuffix;

	private Display display;

	public ThemeManager(@NotNull ThemeColors colors) {
		this.colors = colors;
		// The suffix, such as '_win', is tried before the bare key in resolveAlias and
		// isFlagEnabled. So 'tree.background_osx' overrides 'tree.background' on macOS only; a
		// platform that is neither Mac nor Windows counts as linux.
		platformSuffix = "_" + (Platform.isMac() ? "osx" : (Platform.isWindows() ? "win" : "linux"));
	}

	@Nullable
	@Override
	public Color getColor(String name) {
		// No default colour is passed, so a value of 'inherit' resolves to null here, the same as
		// an unknown name or 'default'.
		String color = resolveAlias(name);
		return color != null ? parseColor(color, null) : null;
	}

	@Nullable
	@Override
	public Color getColor(String name, @Nullable String skinClass, @Nullable Color defaultColor) {
		// An 'inherit' skin class skips the table and returns the given default as is. With no
		// default, the lookup continues as if no class were set.
		if (Objects.equals(skinClass, "inherit")) {
			if (defaultColor != null)
				return defaultColor;
			skinClass = null; // fallback to none
		}
		// The class-specific key wins over the plain one: name 'label.foreground' with class
		// 'error' tries 'label.foreground#error' first, then 'label.foreground'. defaultColor is
		// what an 'inherit' value resolves to.
		if (skinClass != null) {
			String color = resolveAlias(name + '#' + skinClass);
			if (color != null) {
				return parseColor(color, defaultColor);
			}
		}
		String color = resolveAlias(name);
		if (color != null) {
			return parseColor(color, defaultColor);
		}
		return null;
	}

	public void bindDisplay(@NotNull Display display) {
		// Kept for getSystemColor, the fallback used when a styled control has no parent
		// composite.
		this.display = display;

		ControlThemes.setColorTheme(display, this);

		if (Platform.isWindows()) {
			// 'scrollbars.dark_win' is read before 'scrollbars.dark'. The flag is on only for the
			// exact value 'true', and it switches all the win32 dark-mode data keys below
			// together.
			boolean thunder = isFlagEnabled("scrollbars.dark");
			display.setData("org.eclipse.swt.internal.win32.useDarkModeExplorerTheme", thunder); // Scroll bars
			display.setData("org.eclipse.swt.internal.win32.useShellTitleColoring", thunder); // Dark title bar
			display.setData("org.eclipse.swt.internal.win32.menuBarForegroundColor", thunder ? new Color(208, 208, 208) : null);
			display.setData("org.eclipse.swt.internal.win32.menuBarBackgroundColor", thunder ? new Color(48, 48, 48) : null);
			display.setData("org.eclipse.swt.internal.win32.menuBarBorderColor", thunder ? new Color(80, 80, 80) : null);
			display.setData("org.eclipse.swt.internal.win32.Canvas.use_WS_BORDER", thunder);
			display.setData("org.eclipse.swt.internal.win32.Combo.useDarkTheme", thunder);
			display.setData("org.eclipse.swt.internal.win32.List.use_WS_BORDER", thunder);
			display.setData("org.eclipse.swt.internal.win32.Table.use_WS_BORDER", thunder);
			display.setData("org.eclipse.swt.internal.win32.Text.use_WS_BORDER", thunder);
			display.setData("org.eclipse.swt.internal.win32.Text.useDarkThemeIcons", thunder);
			display.setData("org.eclipse.swt.internal.win32.Tree.use_WS_BORDER", thunder);

			display.setData("org.eclipse.swt.internal.win32.Table.headerLineColor", getColor("table.header.separator"));

			Color disabledLabel = getColor("label.foreground.disabled");
			if (disabledLabel != null) {
				display.setData("org.eclipse.swt.internal.win32.Label.disabledForegroundColor", disabledLabel);
			}
		}
	}

	public void applyTheme(@NotNull Widget widget) {
		if (widget instanceof MenuItem) {
			styleMenuItem((MenuItem) widget);
		} else if (widget instanceof Control) {
			Control control = (Control) widget;

			// ControlThemes gets the first chance; a true result means it handled the control, and
			// none of the routines below run.
			if (ControlThemes.applyTheme(control, this)) {
				// nothing to be done
			} else if (control instanceof Composite) {
				Composite con = (Composite) control;
				// The first matching class wins, so this order decides which routine a control
				// gets. Shell and other Composites are tested last, and non-composite controls of
				// unlisted classes are left untouched.
				if (control instanceof DockTabFolder) {
					styleDockTabFolder((DockTabFolder) control);
				} else if (control instanceof TabFolder) {
					styleTabFolder((TabFolder) control);
				} else if (control instanceof CategoryBar) {
					styleCategoryBar((CategoryBar) control);
				} else if (control instanceof MenuCombo) {
					styleMenuCombo((MenuCombo) control);
				} else if (control instanceof StyledTabFolder) {
					styleStyledTabFolder((StyledTabFolder) control);
				} else if (control instanceof TabFolder2) {
					styleTabbedBar((TabFolder2) control);
				} else if (control instanceof Table) {
					styleTable((Table) control);
				} else if (control instanceof Tree) {
					styleTreeView((Tree) control);
				} else if (control instanceof Combo) {
					styleCombo((Combo) control);
				} else if (control instanceof ToolBarWidget) {
					styleToolBar((ToolBarWidget) control);
				} else if (control instanceof StyledText) {
					styleStyledText((StyledText) control);
				} else if (control instanceof Shell) {
					styleShell((Shell) control);
				} else {
					styleComposite(con);
				}
			} else if (control instanceof Button) {
				// Checkbox and radio styles are tested before falling back to the push-button
				// keys.
				int style = control.getStyle();
				if ((style & SWT.CHECK) != 0) {
					styleCheckbox(control);
				} else if ((style & SWT.RADIO) != 0) {
					styleRadioButton(control);
				} else {
					styleButton(control);
				}
			} else if (control instanceof Label) {
				styleLabel(control);
			} else if (control instanceof Text) {
				styleTextControl(control);
			} else if (control instanceof Sash) {
				styleSash(control);
			} else if (control instanceof Link) {
				styleLink(control);
			} else if (control instanceof Scale) {
				styleScale(control);
			} else if (control instanceof Slider) {
				styleSlider(control);
			}
		}
	}

	private void styleMenuItem(@NotNull MenuItem item) {
		// Only GTK separators are styled, through the GTK CSS data key, and only when
		// 'menu.separator' resolves.
		if (Platform.isGtk() && (item.getStyle() & SWT.SEPARATOR) != 0) {
			Color color = getColor("menu.separator");
			if (color != null) {
				item.setData("org.eclipse.swt.internal.gtk.css", "separator { background-color: #" + toHex(color) + "; }");
			}
		}
	}

	private void styleTreeExpander(@NotNull Tree tree) {
		if (Platform.isGtk()) {
			// colors the expander arrows with a blend of the tree's background and foreground
			Color fg = tree.getForeground();
			Color bg = tree.getBackground();
			StringBuilder sb = new StringBuilder();
			sb.append("treeview.view.expander {color: ");
			ColorUtil.appendHex(ColorUtil.blend(bg, fg, 0.33), sb);
			sb.append(";}");
			tree.setData("org.eclipse.swt.internal.gtk.css", sb.toString());
		}
	}

	private void styleDockTabFolder(@NotNull DockTabFolder folder) {
		styleControl(folder, "dockTabFolder");

		String skinClass = ControlThemes.getSkinClass(folder);
		// Only the 'selected' class gets a selection foreground, falling back to the system
		// list-selection colour; other classes clear it to null.
		if ("selected".equals(skinClass)) {
			Color selectionForeground = getColor("dockTabFolder.selection.foreground", skinClass, null);
			folder.setSelectionForeground(Fallback.orDefault(selectionForeground, folder.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION)));
		} else {
			folder.setSelectionForeground(null);
		}

		// Passing the parent's background makes an 'inherit' value, or an 'inherit' skin class,
		// resolve to that background.
		Color selectionBackground = getColor("dockTabFolder.selection.background", skinClass, getParentComposite(folder).getBackground());
		folder.setSelectionBackground(selectionBackground);
	}

	private void styleTabFolder(@NotNull TabFolder folder) {
		// Tab folders on Mac keep their native colours.
		if (!Platform.isMac()) {
			styleControl(folder, "tabFolder");
		}
	}

	private void styleStyledTabFolder(@NotNull StyledTabFolder folder) {
		styleControl(folder, "tabFolder");
		{
			// Each property is set only when its key resolves, so otherwise the folder keeps its
			// own colour. With no default colour, 'inherit' gives null and is skipped as well.
			Color value = getColor("tabFolder.selection.foreground", null, null);
			if (value != null) folder.setSelectionForeground(value);
		}

		{
			Color value = getColor("tabFolder.hover", null, null);
			if (value != null) folder.setHoverColor(value);
		}

		{
			Color value = getColor("tabFolder.border", null, null);
			if (value != null) folder.setBorderColor(value);
		}
	}

	private void styleTabbedBar(@NotNull TabFolder2 folder) {
		styleControl(folder, "tabbedBar");
		{
			Color value = getColor("tabbedBar.hover", null, null);
			if (value != null) folder.setHoverColor(value);
		}

		{
			Color value = getColor("tabbedBar.border", null, null);
			if (value != null) folder.setBorderColor(value);
		}

		{
			Color value = getColor("tabbedBar.topBackground", null, null);
			if (value != null) folder.setTopBackground(value);
		}

		{
			Color value = getColor("tabbedBar.selection.foreground", null, null);
			if (value != null) folder.setSelectionForeground(value);
		}
	}

	private void styleTable(@NotNull Table table) {
		String skinClass = ControlThemes.getSkinClass(table);
		// The 'own' skin class marks a table that styles itself, so nothing here is changed.
		if (Objects.equals(skinClass, "own"))
			return; // do not touch!

		Composite parent = getParentComposite(table);
		// A table without a parent composite falls back to the system widget colours, which need
		// the display stored by bindDisplay.
		Color parentBackground = parent != null ? parent.getBackground() : getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		Color background = getColor("table.background", skinClass, parentBackground);
		if (background != null) {
			ControlThemes.setBackupBackground(background, table);
		} else {
			// Unlike applyBackground, a missing table colour resets the table to its default even
			// when a skin class is set.
			table.setBackground(null);
		}

		Color parentForeground = parent != null ? parent.getForeground() : getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
		Color foreground = getColor("table.foreground", skinClass, parentForeground);
		if (foreground != null) {
			ControlThemes.setBackupForeground(foreground, table);
		} else {
			table.setForeground(null);
		}

		Color headerBackground = getColor("table.header.background", skinClass, parentBackground);
		Color headerForeground = getColor("table.header.foreground", skinClass, parentForeground);

		if (Platform.isGtk()) {
			StringBuilder css = new StringBuilder();

			// GTK row rules are added only when a background resolved, and selected rows then get
			// the selection colours for the table's skin class.
			if (background != null) {
				css.append("treeview {\n");
				css.append("background-color: #").append(toHex(background)).append(";\n");
				css.append("}\n");
				// this application CSS outranks the GTK theme's rule for selected rows, so they get their colours back here
				Color selectionBackground = getColor(ColorKeys.selectionBackground(false), skinClass, null);
				Color selectionForeground = getColor(ColorKeys.selectionForeground(false), skinClass, null);
				if (selectionBackground != null) {
					css.append("treeview:selected {\n");
					css.append("background-color: #").append(toHex(selectionBackground)).append(";\n");
					if (selectionForeground != null) {
						css.append("color: #").append(toHex(selectionForeground)).append(";\n");
					}
					css.append("}\n");
				}
			}

			Color hoverLine = getColor("table.dropFeedback", skinClass, null);
			if (hoverLine != null) {
				css.append("treeview.view:drop(active) {\n");
				css.append("border-color: #").append(toHex(hoverLine)).append(";\n");
				css.append("}\n");
			}
			// This CSS string replaces the table's GTK CSS data as a whole, and it is empty when
			// no rule was added.
			table.setData("org.eclipse.swt.internal.gtk.css", css.toString());
		}

		// The header colour setters are wrapped so that any Throwable they raise is logged and
		// does not stop the skin pass.
		try {
			if (headerBackground != null) {
				table.setHeaderBackground(headerBackground);
			}
			if (headerForeground != null) {
				table.setHeaderForeground(headerForeground);
			}
		} catch (Throwable e) {
			log.error(e);
		}

	}

	private void styleTreeView(@NotNull Tree treeView) {
		styleControl(treeView, "tree");

		styleTreeExpander(treeView);
	}

	private void styleMenuCombo(@NotNull MenuCombo menuToolBar) {
		styleControl(menuToolBar, "menuCombo");
	}

	private void styleCategoryBar(@NotNull CategoryBar categoryBar) {
		styleControl(categoryBar, "categories");
	}

	private void styleCombo(@NotNull Combo combo) {
		int style = combo.getStyle();
		if ((style & SWT.READ_ONLY) != 0) {
			styleControl(combo, "combo");
		} else {
			styleControl(combo, "comboEditable");
		}
	}

	private void styleToolBar(@NotNull ToolBarWidget toolBar) {
		styleControl(toolBar, "toolBar");

		// These setters receive null when a key is missing, which clears any colour set by an
		// earlier skin pass.
		Color selectedBackgroundColor = getColor("toolBar.background.selected", null, null);
		toolBar.setSelectedBackground(selectedBackgroundColor);

		Color selectedHighlightColor = getColor("toolBar.background.selected.highlight", null, null);
		toolBar.setSelectedHighlight(selectedHighlightColor);

		Color hoverColor = getColor("toolBar.hover", null, null);
		toolBar.setHoverColor(hoverColor);
	}

	private void styleStyledText(@NotNull StyledText styledText) {
		styleControl(styledText, "styledText");

		String skinClass = ControlThemes.getSkinClass(styledText);
		// 'no-selection' keeps the base colours applied above but leaves the selection colours
		// untouched.
		if (Objects.equals(skinClass, "no-selection"))
			return;

		{
			Color selectionBackground = getColor(ColorKeys.selectionBackground(true));
			styledText.setSelectionBackground(selectionBackground);
		}

		{
			Color selectionForeground = getColor(ColorKeys.selectionForeground(true));
			styledText.setSelectionForeground(selectionForeground);
		}
	}

	private void styleComposite(@NotNull Composite composite) {
		styleControl(composite, "composite");
	}

	private void styleShell(@NotNull Shell shell) {
		styleControl(shell, "shell");
		
		// Children that set no background of their own draw with the shell's background.
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
	}

	void styleTextControl(@NotNull Control text) {
		// Multi-line text uses the styledText keys, and single-line text uses the text keys.
		if ((text.getStyle() & SWT.MULTI) == 0) {
			styleControl(text, "text");
		} else {
			styleControl(text, "styledText");
		}
	}

	private void styleCheckbox(@NotNull Control control) {
		styleControl(control, "checkbox");
	}

	private void styleRadioButton(@NotNull Control control) {
		styleControl(control, "radiobutton");
	}

	private void styleButton(@NotNull Control button) {
		// On GTK the shell's default button keeps its native look.
		if (Platform.isGtk() && button.getShell().getDefaultButton() == button) {
			return;
		}
		styleControl(button, "button");
	}

	private void styleSash(@NotNull Control control) {
		String skinClass = ControlThemes.getSkinClass(control);
		Color background = getColor("sash.background", skinClass, getParentComposite(control).getBackground());
		// Set only when resolved; a missing sash colour leaves the current one in place.
		if (background != null) {
			ControlThemes.setBackupBackground(background, control);
		}
	}

	private void styleLink(@NotNull Control control) {
		styleControl(control, "link");
	}

	private void styleLabel(@NotNull Control control) {
		styleControl(control, "label");
	}

	private void styleScale(@NotNull Control control) {
		styleControl(control, "scale");
	}

	private void styleSlider(Control control) {
		// Sliders are styled on GTK only.
		if (Platform.isGtk()) {
			styleControl(control, "slider");
		}
	}

	private void styleControl(Control control, String styleWidgetName) {
		// use a CSS-class if present, otherwise fallback to none
		styleControl(control, styleWidgetName, ControlThemes.getSkinClass(control));
	}

	private void styleControl(Control control, String styleWidgetName, @Nullable String variant) {
		// Foreground first, then background; both methods return early for the 'own' skin class.
		applyForeground(control, styleWidgetName, variant);

		applyBackground(control, styleWidgetName, variant);
	}

	private void applyBackground(Control control, String styleWidgetName, @Nullable String variant) {
		if (Objects.equals(variant, "own"))
			return;

		Composite parent = getParentComposite(control);
		// The parent's colour is the default, so 'inherit' copies the parent's background; with no
		// parent, the system widget background is used.
		Color parentBackground = parent != null ? parent.getBackground() : getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		Color background = getColor(styleWidgetName + ".background", variant, parentBackground);
		if (background != null) {
			ControlThemes.setBackupBackground(background, control);
		} else if (variant == null) {
			control.setBackground(null);
		}
	}

	private void applyForeground(Control control, String styleWidgetName, @Nullable String variant) {
		if (Objects.equals(variant, "own"))
			return;

		Composite parent = getParentComposite(control);
		Color parentForeground = parent != null ? parent.getForeground() : getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
		Color foreground = getColor(styleWidgetName + ".foreground", variant, parentForeground);
		if (foreground != null) {
			ControlThemes.setBackupForeground(foreground, control);

			// The GTK caret CSS replaces any other GTK CSS data on single-line text and editable
			// combo controls.
			if (Platform.isGtk() && "text".equals(styleWidgetName)) {
				// the caret takes the foreground color
				control.setData("org.eclipse.swt.internal.gtk.css", "entry { caret-color: #" + toHex(foreground) + "; }");
			} else if (Platform.isGtk() && "comboEditable".equals(styleWidgetName)) {
				control.setData("org.eclipse.swt.internal.gtk.css", "combobox { caret-color: #" + toHex(foreground) + "; }");
			}
		} else if (variant == null) {
			control.setForeground(null);
		}
	}

	@NotNull
	private String toHex(Color color) {
		// Six hex digits from the colour's RGB value, used after '#' in the GTK CSS rules.
		return Strings.toHex(ColorUtil.rgbValue(color), 6);
	}

	@Nullable
	private Color parseColor(String color, @Nullable Color copyColorRef) {
		return parseColorDepth(color, copyColorRef, 5);
	}

	@Nullable
	private Color parseColorDepth(String color, @Nullable Color copyColorRef, int maxDepth) {
		// The accepted forms are '#' plus hex, 'inherit', 'default', derive(color, weight,
		// absoluteWeight) and blend(color1, color2, ratio); anything else logs a warning and gives
		// null. '#ff8000' parses as 0xFF8000.
		if (color.startsWith("#")) {
			try {
				return ColorUtil.fromRgb(Integer.parseUnsignedInt(color.substring(1), 16));
			} catch (NumberFormatException e) {
				log.error("Could not parse color " + color, e);
				return null;
			}
		} else if (color.equals("inherit")) {
			return copyColorRef;
		} else if (color.equals("default")) {
			return null;
		} else if (color.startsWith("derive(") && color.endsWith(")")) {
			// maxDepth starts at 5 and drops by one for each nested derive or blend, so five
			// nested levels are accepted and a sixth is refused.
			if (maxDepth == 0) {
				log.error("Max depth exceeded " + color);
				return null;
			}
			// The text inside the brackets is split at commas and must give exactly three parts. A
			// colour argument may be a key whose value is another expression.
			List<String> split = Strings.split(color.substring("derive(".length(), color.length() - ")".length()), ",", false);
			if (split.size() != 3) {
				log.error("Could not parse color " + color);
				return null;
			}
			// A null colour argument, for example 'inherit' with no reference colour, stops the
			// whole expression with an error.
			Color c1 = resolveColor(split.get(0).trim(), copyColorRef, maxDepth - 1);
			if (c1 == null) {
				log.error("Null-value could not be handled " + color);
				return null;
			}
			try {
				return deriveColor(c1, Float.parseFloat(split.get(1).trim()), Float.parseFloat(split.get(2).trim()));
			} catch (NumberFormatException e) {
				log.error("Could not parse color " + color);
				return null;
			}
		} else if (color.startsWith("blend(") && color.endsWith(")")) {
			if (maxDepth == 0) {
				log.error("Max depth exceeded " + color);
				return null;
			}
			List<String> split = Strings.split(color.substring("blend(".length(), color.length() - ")".length()), ",", false);
			if (split.size() != 3) {
				log.error("Could not parse color " + color);
				return null;
			}
			Color c1 = resolveColor(split.get(0).trim(), copyColorRef, maxDepth - 1);
			if (c1 == null) {
				log.error("Null-value 1 could not be handled " + color);
				return null;
			}
			Color c2 = resolveColor(split.get(1).trim(), copyColorRef, maxDepth - 1);
			if (c2 == null) {
				log.error("Null-value 2 could not be handled " + color);
				return null;
			}

			try {
				return blendColors(c1, c2, Float.parseFloat(split.get(2).trim()));
			} catch (NumberFormatException e) {
				log.error("Could not parse color " + color);
				return null;
			}
		} else {
			log.warn("Could not parse color " + color);
			return null;
		}
	}

	@Nullable
	private Color resolveColor(String color, @Nullable Color copyColorRef, int maxDepth) {
		// Arguments are first looked up as keys; anything that is not a key, such as '#ff8000', is
		// parsed as written.
		String resolved = resolveAlias(color);
		if (resolved != null) {
			color = resolved;
		}
		return parseColorDepth(color, copyColorRef, maxDepth);
	}

	private Color blendColors(Color c1, Color c2, float ratio) {
		return ColorUtil.blend(c1, c2, ratio);
	}

	private Color deriveColor(Color color, float weight, float absoluteWeight) {
		return ColorUtil.fromRgb(ColorUtil.deriveRgb(color.getRGB(), weight, absoluteWeight));
	}

	@Nullable
	private String resolveAlias(String name) {
		String color = null;
		// Follows key-to-value lookups for at most five steps, trying the platform-suffixed key
		// first at each step. It returns the last value found, or null if the first name is not a
		// key. With 'a'='b' and 'b'='#112233', 'a' gives 'b', then '#112233', then stops because
		// '#112233' is not a key. A cycle or a longer chain ends with whatever the fifth step
		// gave.
		for (int i = 0; i < 5; i++) {
			String resolved = colors.get(name + platformSuffix);
			if (resolved == null) {
				resolved = colors.get(name);
			}
			if (resolved == null) {
				break;
			} else {
				name = resolved;
				color = resolved;
			}
		}
		return color;
	}

	private Composite getParentComposite(Control control) {
		Composite parent = control.getParent();
		// TabFolder parents are skipped, repeatedly, so a control on a tab page takes its colours
		// from the first ancestor that is not a TabFolder; a control without a parent gets null.
		if (parent instanceof TabFolder) {
			return getParentComposite((TabFolder) parent);
		} else {
			return parent;
		}
	}

	private boolean isFlagEnabled(String key) {
		String value = colors.get(key + platformSuffix);
		if (value == null) {
			value = colors.get(key);
		}
		// Only the exact string 'true' turns a flag on; a missing key or any other text leaves it
		// off.
		return "true".equals(value);
	}

	private Color getSystemColor(int id) {
		return display.getSystemColor(id);
	}
}
