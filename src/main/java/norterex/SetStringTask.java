/*
 * Like the boolean task but writes a string; key, value and target settings are fixed at
 * construction.
 */
package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

class SetStringTask implements Supplier {
	@Override
	public @Nullable Object get() {
		settings.config.setString(key, value);
		return null;
	}

	final String key;
	final String value;
	final AiSettings settings;

	SetStringTask(AiSettings settings, String key, String value) {
		this.settings = settings;
		this.key = key;
		this.value = value;
	}
}
