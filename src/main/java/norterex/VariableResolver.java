/*
 * Resolves variable names for tool command expansion. A name is first looked up in the scope's
 * variable map; if it has no value there but matches a known setting id, it resolves to its own
 * name; any other name gives null. apply adapts this to Function by casting its argument to
 * String.
 */
package norterex;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class VariableResolver implements Function {
	private final Map values;
	private final Collection knownNames;
	final ToolScope config;

	VariableResolver(ToolScope config) {
		this.config = config;
		this.values = config.getVariables();
		this.knownNames = Tool.allSettings();
	}

	@Nullable
	public String resolve(@NotNull String name) {
		String value = (String) values.get(name);
		if (value != null) return value;

		// known variables without a value resolve to their own name
		for (SettingKey key : (Collection<SettingKey>) knownNames) {
			if (key.getId().equals(name)) {
				return name;
			}
		}

		return null;
	}

	@Nullable
	@Override
	public Object apply(@NotNull Object o) {
		return resolve((String) o);
	}
}
