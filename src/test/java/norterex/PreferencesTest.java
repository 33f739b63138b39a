/*
 * Checks how Preferences matches listener keys. One listener registered under two keys hears a
 * change to a key below one of them, and a change to the key itself. Each put arrives as a one-key
 * set. It hears nothing for a key that merely shares the text prefix ("toolsX") or an unrelated
 * key, and nothing after unlisten.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreferencesTest {
    @Test
    void aListenerRegisteredForSeveralKeysHearsChangesBelowEachOfThem(@TempDir Path dir) {
        final Preferences preferences = new Preferences(new UserConfigStore(dir.resolve("settings.properties")));
        final List<Set> heard = new ArrayList<>();
        final SettingsListener listener = heard::add;
        preferences.listen("settings.preferences.accelerators", listener);
        preferences.listen("settings.preferences.tools", listener);

        preferences.putBoolean("settings.preferences.accelerators.vim", true);
        preferences.putBoolean("settings.preferences.tools", true);
        preferences.putBoolean("settings.preferences.toolsX", true);
        preferences.putBoolean("settings.preferences.fonts", true);
        preferences.unlisten(listener);
        preferences.putBoolean("settings.preferences.tools", false);

        // Only two of the five puts were heard, each once, even though the listener was registered
        // twice.
        assertEquals(List.of(Set.of("settings.preferences.accelerators.vim"), Set.of("settings.preferences.tools")), heard);
    }
}
