/*
 * Checks how AcceleratorRegistry resolves shortcuts. Three actions get program shortcuts in an
 * ActionRegistry, and user overrides are written to a UserConfigStore installed as the global
 * Settings store. The test expects commit to take its override, push to lose its shortcut through
 * "0", and fetch to keep the program's shortcut. The static store is reset after each test.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the actions' shortcuts: the user's shortcut from the Preferences wins over the program's. */
class AcceleratorRegistryTest {
    @TempDir
    Path dir;

    @AfterEach
    void resetSettings() {
        Settings.setStore(null);
    }

    @Test
    void userShortcutsReplaceTheProgramsOnes() {
        UserConfigStore store = new UserConfigStore(dir.resolve("settings.properties"));
        Settings.setStore(store);
        ActionRegistry registry = new ActionRegistry();
        Event2 commit = Event2.of("commit");
        Event2 push = Event2.of("push");
        Event2 fetch = Event2.of("fetch");
        registry.register(commit, "Commit").setShortcut(SWT.MOD1, 'K');
        registry.register(push, "Push").setShortcut(SWT.MOD1 | SWT.SHIFT, 'P');
        registry.register(fetch, "Fetch").setShortcut(SWT.MOD1, 'F');
        // Stored as the SWT accelerator integer: the modifier bits OR'd with the key character.
        store.set("accelerators.commit", String.valueOf(SWT.MOD1 | SWT.ALT | 'C'));
        // "0" removes the shortcut, so push ends with a null key stroke.
        store.set("accelerators.push", "0");
        // The overrides are stored before this registry is created and before any action is
        // registered with it.
        AcceleratorRegistry accelerators = new AcceleratorRegistry(registry);

        assertEquals(SWT.MOD1 | SWT.ALT | 'C', shortcut(accelerators, commit));
        assertNull(registered(accelerators, push).getKeyStroke());
        assertEquals(SWT.MOD1 | 'F', shortcut(accelerators, fetch));
    }

    private static int shortcut(AcceleratorRegistry accelerators, Event2 id) {
        return registered(accelerators, id).getKeyStroke().getAccelerator();
    }

    /**
     * Each call makes a fresh no-op action bound to the id and registers it, so it receives the
     * shortcut resolved for that id.
     */
    private static Action2 registered(AcceleratorRegistry accelerators, Event2 id) {
        Action2 action = Action2.create(id.getActionId(), () -> {
        });
        action.bindTo(id);
        accelerators.register(action);
        return action;
    }
}
