package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The git config keys the program reads and writes itself. */
public final class ConfigKeys {
    /** credential.helper: the helper programs git asks for credentials, an empty entry resetting the ones before it. */
    public static final Key CREDENTIAL_HELPER = new Key("credential", null, "helper");
    /** Set where the program registered its own credential helper (so that it is known as the program's). */
    public static final Key CREDENTIAL_FLAG = new Key("norterex", null, "credentialHelper");

    private ConfigKeys() {
    }

    /** A config key: section, subsection (null for none) and name. */
    public static final class Key {
        public final @NotNull String section;
        public final @Nullable String subsection;
        public final @NotNull String key;

        Key(@NotNull String section, @Nullable String subsection, @NotNull String key) {
            this.section = section;
            this.subsection = subsection;
            this.key = key;
        }

        /** Every value of the key in the config (for a multi-valued key such as credential.helper), in git's order. */
        @NotNull
        public List<String> getValues(@NotNull ConfigSource config, @NotNull ValueSource source) {
            if (config instanceof Repository repository) {
                return repository.getValues(section, subsection, key);
            }
            final List<String> values = new ArrayList<>();
            final String value = config.getString(section, subsection, key);
            if (value != null) {
                values.add(value);
            }
            return values;
        }

        /** Whether the key is set to true. */
        public boolean isEnabled(@NotNull ConfigSource config) {
            final String value = config.getString(section, subsection, key);
            return value != null && Boolean.TRUE.equals(Repository.parseBoolean(value));
        }
    }
}
