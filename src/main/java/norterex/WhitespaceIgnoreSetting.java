/*
 * Keeps the ignore-whitespace flag, notifying listeners on each change and persisting it to the
 * settings while enabled. Disabling forces the flag off, and re-enabling restores the remembered
 * value.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public final class WhitespaceIgnoreSetting {

	private final ListenerList listeners;

	private final AgentEnvironment settings;
	private boolean ignoreWhitespaces;
	private boolean previousIgnore;
	private boolean enabled;

	public WhitespaceIgnoreSetting(@NotNull AgentEnvironment settings) {
		this.listeners = new ListenerList();
		this.enabled = true;
		this.settings = settings;
		// migrate the legacy whitespace ignore type into the boolean setting
		boolean myLegacy = false;
		String legacyType = settings.getString("whitespaceIgnoreType", null);
		// A legacy value other than "none" turns the default on and is removed, but a stored
		// ignoreWhitespaces value still takes precedence.
		if (legacyType != null && !"none".equals(legacyType)) {
			myLegacy = true;
			settings.remove("whitespaceIgnoreType");
		}

		this.ignoreWhitespaces = settings.getBoolean("ignoreWhitespaces", myLegacy);
	}

	@Override
	public String toString() {
		return String.valueOf(this.ignoreWhitespaces);
	}

	public boolean isIgnoreWhitespaces() {
		return this.ignoreWhitespaces;
	}

	public void setIgnoreWhitespaces(boolean ignoreWhitespaces) {
		if (ignoreWhitespaces == this.ignoreWhitespaces) {
			return;
		}

		this.ignoreWhitespaces = ignoreWhitespaces;
		// Listeners fire before persisting, whether or not the setting is enabled.
		listeners.fire(this);
		if (enabled) {
			settings.setBoolean("ignoreWhitespaces", this.ignoreWhitespaces);
		}
	}

	public void addListener(ListenerList.Listener listener) {
		this.listeners.add(listener);
	}

	public void setEnabled(boolean enabled) {
		if (enabled == this.enabled) {
			return;
		}

		// enabled changes before the value does, so the forced false is not persisted while the
		// restored value is.
		this.enabled = enabled;
		if (enabled) {
			setIgnoreWhitespaces(previousIgnore);
		} else {
			this.previousIgnore = ignoreWhitespaces;
			setIgnoreWhitespaces(false);
		}
	}
}
