/*
 * Wraps one boolean write to the settings' config as a Supplier for config.batch; get performs the
 * write and returns null.
 */
package norterex;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

class SetBooleanTask implements Supplier {
	@Override
	public @Nullable Object get() {
		settings.config.setBoolean(key, value);
		return null;
	}

	final String key;
	final boolean value;
	final AiSettings settings;

	SetBooleanTask(AiSettings settings, String key, boolean value) {
		this.settings = settings;
		this.key = key;
		this.value = value;
	}
}
