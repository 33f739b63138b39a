package norterex;

import org.jetbrains.annotations.Nullable;

class SetBooleanTask implements Task {
	@Override
	public @Nullable Object run() {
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
