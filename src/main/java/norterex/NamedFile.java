/*
 * Mutable name and path pair stored in an AgentEnvironment under the keys "name" and "file". read
 * returns null unless both values are present, and an empty name counts as missing. write stores
 * whatever the fields hold, including the nulls left by the no-argument constructor.
 */
package norterex;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

public final class NamedFile implements DisplayNameProvider {
	private Path file;
	private String name;

	@Nullable
	public static NamedFile read(final AgentEnvironment env) {
		final String name = Strings.emptyToNull(env.getString("name", null));
		final Path file = SettingsAccess.getPath("file", env);

		if (name != null && file != null) {
			return new NamedFile(name, file);
		}

		return null;
	}

	private NamedFile(final String name, final Path file) {
		this.name = name;
		this.file = file;
	}

	public NamedFile() {
		// EMPTY
	}

	@Override
	public String getDisplayName() {
		// The display name is never null; getRawName returns the field unchanged.
		return Strings.nullToEmpty(name);
	}

	@Override
	public String toString() {
		return name + " (" + file + ")";
	}

	public void write(final AgentEnvironment env) {
		SettingsAccess.setString("name", name, env);
		SettingsAccess.setPath("file", file, env);
	}

	public String getRawName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public Path getFile() {
		return file;
	}

	public void setFile(final Path file) {
		this.file = file;
	}
}
