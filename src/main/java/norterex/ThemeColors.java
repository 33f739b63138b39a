/*
 * Holds a theme's colour table as string keys and string values, filled from Properties or from
 * SWT colours turned into '#rrggbb' text. ThemeManager reads the table through get when it
 * resolves colour names and flags. writeTemplate writes the same table out as a commented
 * properties file for editing. The static helpers read colours back from controls, or from the
 * display's theme through ControlThemes.
 */
package norterex;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ThemeColors implements FilterOwner {
	/**
	 * Raw map whose keys and values are all Strings, because load, put and putRgb store only
	 * String pairs; get and writeTemplate cast on that basis.
	 */
	private final Map entries;

	public ThemeColors() {
		entries = new HashMap();
	}

	public ThemeColors(@NotNull Properties colors) {
		entries = new HashMap();
		this.load(colors);
	}

	/**
	 * Retrieve a color value with the corresponding key, or {@code null} if no such key is defined
	 * @param key the key to look for
	 * @return the corresponding value or {@code null}
	 */
	@Nullable
	public String get(@NotNull String key) {
		return (String) this.entries.get(key);
	}

	/**
	 * Copies every String-to-String pair, replacing the value of any existing key. Any other pair
	 * is skipped and only logged at debug level, so a bad entry never stops loading.
	 */
	public void load(@NotNull Properties properties) {
		Iterator entryIterator = properties.entrySet().iterator();

		while (entryIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) entryIterator.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			if (key instanceof String && value instanceof String) {
				this.entries.put((String) key, (String) value);
			} else {
				LoggerFactory.getLogger("theme").debug("invalid " + key + " -> " + value);
			}
		}

	}

	public void put(@NotNull String key, @NotNull String value) {
		this.entries.put(key, value);
	}

	public void put(@NotNull String key, @NotNull Color color) {
		putRgb(key, color.getRed(), color.getGreen(), color.getBlue());
	}

	public void put(@NotNull String key, @NotNull RGB color) {
		putRgb(key, color.red, color.green, color.blue);
	}

	private void putRgb(String key, int red, int green, int blue) {
		// Keeps the low 8 bits of each channel and packs them as 0xRRGGBB, then stores '#' plus
		// Strings.toHex at width 6. For example, red 255, green 128 and blue 0 give 0xFF8000.
		int rgb = (red & 255) << 16;
		rgb += (green & 255) << 8;
		rgb += (blue & 255);
		this.entries.put(key, '#' + Strings.toHex(rgb, 6));
	}

	/**
	 * Writes the whole table as a properties template with every entry commented out: the header,
	 * the parent line as a live setting, the theme key line, then all other keys in sorted order,
	 * with a section header before the first constant and before the first ordinary colour.
	 */
	public void writeTemplate(@NotNull String themeKey, @NotNull String parentKey, @NotNull String inheritedDefaults, @NotNull BufferedWriter writer) throws IOException {
		List keys = new ArrayList();
		Set values = new HashSet();
		Iterator keyIterator = this.entries.keySet().iterator();

		while (keyIterator.hasNext()) {
			Object k = keyIterator.next();
			String key = (String) k;
			keys.add(key);
			String value = (String) this.entries.get(key);
			// A value that does not start with '#' names something else, such as another key or
			// 'inherit'. These names are collected so that keys matching them can be told apart as
			// constants.
			if (value != null && !value.startsWith("#")) {
				values.add(value);
			}
		}

		keys.sort(Comparators.filtered(new StringSetFilter(this, values), ColorOrder.comparator));
		writer.write("# This file lists the color values of the default dark theme.");
		writer.newLine();
		writer.write("# Each line starting with a # is a comment.");
		writer.newLine();
		writer.write("# To overwrite certain colors remove the leading # and change the color values.");
		writer.newLine();
		writer.newLine();
		writer.write("# The \"" + parentKey + "\" line defines which color definitions to use if none is found here.");
		writer.newLine();
		// Only this line is written uncommented, so the template still inherits from
		// inheritedDefaults.
		writer.write(parentKey + '=' + inheritedDefaults);
		writer.newLine();
		writer.newLine();
		writer.write("# The \"" + themeKey + "\" line determines what editor theme should be used by default ('light' or 'dark').");
		writer.newLine();
		// Falls back to 'dark' when the table has no entry for the theme key.
		writer.write('#' + themeKey + '=' + this.entries.getOrDefault(themeKey, "dark"));
		writer.newLine();
		writer.newLine();
		// Removed from the list because its line has just been written.
		keys.remove(themeKey);
		boolean startConstants = false;
		boolean startColors = false;
		Iterator sortedIterator = keys.iterator();

		while (sortedIterator.hasNext()) {
			Object k2 = sortedIterator.next();
			String key2 = (String) k2;
			// Each header is printed at most once, before the first key of its kind, so keys are
			// written in the sort order and are not regrouped here.
			if (values.contains(key2)) {
				if (!startConstants) {
					writer.write("# A few color constants that can be used below (#rrggbb):");
					writer.newLine();
					startConstants = true;
				}
			} else if (!startColors) {
				writer.newLine();
				writer.write("# These entries define the actual colors, either by using an explicit color (#rrggbb) or a color name.");
				writer.newLine();
				writer.write("# \"inherit\" means to use the parent control\'s color, \"default\" to use the component\'s default color.");
				writer.newLine();
				startColors = true;
			}

			// Every entry is commented out, so the template overrides nothing until a line is
			// uncommented.
			writer.write('#' + key2 + '=' + this.entries.get(key2));
			writer.newLine();
		}

	}

	/** The display theme's colour of the key. */
	@NotNull
	public static Color getColor(@NotNull String key, @NotNull Display display) {
		return ControlThemes.getThemeColorOrDefault(key, display);
	}

	/** The background the theme gave the control. */
	@NotNull
	public static Color backgroundOf(@NotNull Control control) {
		return control.getBackground();
	}

	/** The foreground the theme gave the control. */
	@NotNull
	public static Color getForeground(@NotNull Control control) {
		return control.getForeground();
	}

	/** The theme's border colour, of the control's skin class when it has one. */
	@NotNull
	public static Color getBorderColor(@NotNull Control control) {
		// A null from the control's skin-class lookup falls back to the display-wide 'border'
		// colour.
		final Color color = ControlThemes.getThemeColor("border", control);
		return color != null ? color : getColor("border", control.getDisplay());
	}
}
